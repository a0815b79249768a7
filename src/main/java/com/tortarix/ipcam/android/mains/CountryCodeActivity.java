/*
 * Shows a selectable list of countries with an index bar and sticky section headers, built from
 * the parallel arrays in AppPrefs. One countries list is handed to the adapter, the decoration and
 * the index bar. onCreate fills that list after the adapter and decoration already hold it, then
 * asks each of them to refresh. Tapping a row returns that row's CountryCodeBean to the caller
 * under the "country" extra with RESULT_OK, and the activity then finishes.
 */
package com.tortarix.ipcam.android.mains;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.tortarix.ipcam.android.R;
import com.tortarix.ipcam.android.adapter.CityAdapter;
import com.tortarix.ipcam.android.bean.CountryCodeBean;
import com.mcxtzhang.indexlib.IndexBar.widget.IndexBar;
import com.mcxtzhang.indexlib.suspension.SuspensionDecoration;

import java.util.ArrayList;
import java.util.List;

import app.util.AppPrefs;
import app.util.DateUtils;

public class CountryCodeActivity extends AppCompatActivity implements CityAdapter.OnItemClickListener {


    private RecyclerView recyclerView;
    private CountryCodeAdapter adapter;
    private LinearLayoutManager layoutManager;
    private SuspensionDecoration decoration;
    private IndexBar indexBar;
    private TextView tipView;
    /**
     * The raw list is shared by reference with the adapter and decoration, so it must only be
     * filled on the main thread before the refresh calls below.
     */
    private ArrayList countries = new ArrayList();



    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {


        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 1:
                if (resultCode == RESULT_OK && data != null) {
                    data.getBooleanExtra("isRefresh", false);
                }
                break;
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_city);
        Toolbar toolbar = findViewById(R.id.toolbar);
        TextView title = findViewById(R.id.title);
        title.setText(getString(R.string.select_country));
        toolbar.setTitle("");
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_back);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        recyclerView = (RecyclerView) findViewById(R.id.recyclerview);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        adapter = new CountryCodeAdapter(CountryCodeActivity.this, countries);
        adapter.setItemClickListener(CountryCodeActivity.this);
        recyclerView.setAdapter(adapter);
        decoration = new SuspensionDecoration(CountryCodeActivity.this, countries);
        recyclerView.addItemDecoration(decoration);


        tipView = (TextView) findViewById(R.id.tipView);
        indexBar = (IndexBar) findViewById(R.id.indexBar);


        // The Chinese-name column is used only when the language code is exactly "ch".
        boolean isZh = DateUtils.getLanguageCode(this).equals("ch");

        // Each entry is split on "-"; the third part is the Chinese name
        for(int i=0;i<AppPrefs.countryEntries.length;i++) {
            String content =  AppPrefs.countryEntries[i];
            String [] string = content.split("-");
            // Each entry needs at least two "-" parts, or three when isZh, and countryNames must
            // be at least as long as countryEntries; otherwise indexing throws. For example, an
            // entry "p0-p1-p2" gives code parts p0 and p1 and, in Chinese, the name p2; in other
            // languages the name comes from countryNames[i] instead.
            CountryCodeBean countryCode = new   CountryCodeBean(string[0],string[1],isZh?string[2]:AppPrefs.countryNames[i]);
            countries.add(countryCode);
        }

        // The adapter receives the same list object it was built with, now filled, before it
        // redraws.
        adapter.setData(countries);
        adapter.notifyDataSetChanged(); //界面刷新
        // Runs only after the loop so that the index bar is built from the complete list.
        indexBar
                .k(tipView)//设置提示框
                .i(true)
                .j(layoutManager)//设置RecyclerView的LayoutManager
                .l(countries)
                .invalidate();

        // Hands the filled list to the header decoration once more, after population.
        decoration.c(countries);
    }

    @Override
    public void onItemClick(int position) {


        // Positions index the same list the adapter displays, so a row's position always selects
        // the bean shown on that row.
        CountryCodeBean city = (CountryCodeBean) countries.get(position);

        Intent intent = new Intent();
        // This putExtra overload compiles only if CountryCodeBean is Serializable or Parcelable.
        intent.putExtra("country",city);
        setResult(RESULT_OK,intent);
        finish();

    }

    /**
     * Changes only the row layout to item_country_code; binding is left entirely to CityAdapter,
     * using its inherited inflater.
     */
    private class CountryCodeAdapter extends CityAdapter {
        public CountryCodeAdapter(Context context, List datas) {
            super(context, datas);
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            ViewHolder holder = null;
            View itemView = inflater.inflate(R.layout.item_country_code, parent, false);
            holder = new ViewHolder(itemView);

            return holder;
        }


        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            super.onBindViewHolder(holder, position);

        }

    }
}

/*
 * Shows the user's own devices in a list and opens the live customer service screen, either for a
 * chosen device or from a general button. The list is built once in initViews from
 * HostFragment.devices, with shared devices left out. Tapping a row goes through openLiveView,
 * which looks up the device's saved model and version and passes them along with the device id.
 * The list is not rebuilt while this screen stays open.
 */
package com.tortarix.ipcam.android.usercenter;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.tortarix.ipcam.android.R;
import com.tortarix.ipcam.android.adapter.HostRecyclerAdapter;
import com.tortarix.ipcam.android.bean.HostDevBean;
import com.tortarix.ipcam.android.mains.fragment.HostFragment;

import java.util.ArrayList;

import app.util.CommUtils;

public class OnlineCustomerServiceActivity extends AppCompatActivity implements View.OnClickListener {

	private TextView titleText;
	private RecyclerView deviceList;
	private HostRecyclerAdapter deviceAdapter;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_online_customer_service);

		initViews();
	}
	
	private void initViews() {

		TextView mPhoneAccesBtn = (TextView)findViewById(R.id.tv_ljfwy); 
		mPhoneAccesBtn.setOnClickListener(this);

		deviceList = (RecyclerView)findViewById(R.id.lv_device);
		deviceAdapter = new HostRecyclerAdapter(this, getOnlineDevices());
		deviceAdapter.setShowFooterView(true);
		LinearLayoutManager layoutManager = new LinearLayoutManager(this);
		deviceList.setLayoutManager(layoutManager);
		layoutManager.setOrientation(LinearLayout.VERTICAL);
		// The adapter reports only the tapped device id; the other details are read from
		// preferences in openLiveView.
		deviceAdapter.setOnDeviceClickListener((itemDid) -> {
			OnlineCustomerServiceActivity.this.openLiveView(itemDid);
		});
		deviceList.setAdapter(deviceAdapter);


		Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar);

		titleText = (TextView)findViewById(R.id.tvTitle);
		titleText.setText(R.string.me_service_online);
		toolbar.setTitle("");

		this.setSupportActionBar(toolbar);

		toolbar.setNavigationIcon(R.mipmap.back);
		toolbar.setNavigationOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View arg0)
			{
				OnlineCustomerServiceActivity.this.finish();
			}
		});

	}

	/**
	 * Copies into a new list, so later changes to HostFragment.devices do not reach the adapter; a
	 * null source gives an empty list.
	 */
	private ArrayList<HostDevBean> getOnlineDevices() {
		ArrayList<HostDevBean> targetDevices = new ArrayList<HostDevBean>();
		ArrayList<HostDevBean> originDevices = HostFragment.devices;
		if(originDevices != null) {
			for(HostDevBean ogdev : originDevices) {
				if(ogdev.isShareDevice) {
					continue;
				}
				targetDevices.add(ogdev);
			}
		}
		return targetDevices;
	}


	@SuppressLint("NonConstantResourceId")
	@Override
	public void onClick(View view) {
		Bundle bundle;
		Intent intent;

		switch (view.getId()) {
			case R.id.tv_ljfwy:
				bundle = new Bundle();
				intent = new Intent(OnlineCustomerServiceActivity.this, LiveCustomerServiceActivity.class);
				// Opened with an empty bundle, so here the target receives no pid, did or ver.
				intent.putExtras(bundle);
				startActivity(intent);
				break;
		}
	}

	private void openLiveView(String did) {
		// Per-device keys are the id plus a suffix, so for id "A1" the model is read from
		// "A1_model". A missing key gives an empty string.
		String pid = CommUtils.getPrefString(this, did + "_model", "");
		String ver = CommUtils.getPrefString(this, did + "_version", "");
		Bundle bundle = new Bundle();
		bundle.putString("pid", pid);
		bundle.putString("did", did);
		bundle.putString("ver", ver);
		Intent intent = new Intent(this, LiveCustomerServiceActivity.class);
		intent.putExtras(bundle);
		this.startActivity(intent);
	}
}

/*
 * Checks that generated resource ids line up with the code that uses them. One test inflates a
 * CityAdapter row under the app theme, binds a single country, and checks both the holder's views
 * and an id looked up inside the row. The other test pins numbers that code uses directly and
 * checks that each one names a resource of the expected type.
 */
package com.tortarix.ipcam.android.adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Application;
import android.widget.FrameLayout;
import android.view.animation.AnimationUtils;

import com.tortarix.ipcam.android.R;
import com.tortarix.ipcam.android.bean.CountryCodeBean;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;

/** aapt's R keeps the ids that the code uses by number, and the layouts hold the views the code looks up. */
@RunWith(RobolectricTestRunner.class)
public class ResourcesTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void aRowInflatedByNumberShowsItsViewsLookedUpByNumber() {
        app.setTheme(R.style.AppTheme);
        CityAdapter adapter = new CityAdapter(app, Collections.singletonList(new CountryCodeBean("+49", "DE", "Germany")));
        // A bare FrameLayout serves as the parent and view type 0 is passed; position 0 is the
        // only item in the list.
        CityAdapter.ViewHolder holder = adapter.onCreateViewHolder(new FrameLayout(app), 0);
        adapter.onBindViewHolder(holder, 0);
        assertEquals("Germany", holder.countryNameText.getText().toString());
        assertEquals("+49", holder.countryCodeText.getText().toString());
        assertNotNull(holder.itemView.findViewById(R.id.content));
    }

    @Test
    public void pinnedNumbersNameTheRightResources() {
        // If the generated numbering shifts, code holding these numbers would reach other
        // resources, and these equality checks fail first.
        assertEquals(2131558622, R.layout.download_confirm_dialog);
        assertEquals(2132017171, R.style.AppTheme);
        assertEquals("layout", app.getResources().getResourceTypeName(2131558705));
        assertEquals("anim", app.getResources().getResourceTypeName(2130772058));
        assertNotNull(AnimationUtils.loadAnimation(app, 2130772058));
        assertEquals("attr", app.getResources().getResourceTypeName(R.attr.postSplashScreenTheme));
        assertEquals("string", app.getResources().getResourceTypeName(2131952102));
        // Round trip: the id's entry name, looked up again by name, type and package, must give
        // back the same number.
        assertEquals(2131952102, app.getResources().getIdentifier(app.getResources().getResourceEntryName(2131952102), "string", app.getPackageName()));
    }
}

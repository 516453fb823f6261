/*
 * Checks that tapping the home-screen widget made by WidgetProvider, hosted by Robolectric's
 * widget manager shadow, starts MainActivity as a new task.
 */
package com.valnerix.vol.up;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

@RunWith(RobolectricTestRunner.class)
public class WidgetProviderTest {

	@Test
	public void tappingTheWidgetOpensTheMainScreenAsANewTask() {
		Application app = RuntimeEnvironment.getApplication();
		ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
		// createWidget inflates widget_layout and runs the provider's update, so the button
		// carries its click intent.
		int widgetId = widgets.createWidget(WidgetProvider.class, R.layout.widget_layout);

		widgets.getViewFor(widgetId).findViewById(R.id.widget_button).performClick();
		// The click's work may be posted to the main looper, so the looper is drained before the
		// started activity is read.
		shadowOf(Looper.getMainLooper()).idle();

		Intent started = shadowOf(app).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
		// Checked as a bit mask, because other flags may be set alongside it.
		assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
	}
}

/*
 * An app widget whose button broadcasts back to this same provider. When the provider receives
 * that broadcast, it opens MainActivity and re-attaches the click handler. onUpdate and
 * updateWidget build the same RemoteViews with the same PendingIntent.
 */
package com.valnerix.vol.up;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

public class WidgetProvider extends AppWidgetProvider {

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // The explicit intent has no action, which lets onReceive tell a button click apart from
        // system widget broadcasts, which do carry actions.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, new Intent(context, WidgetProvider.class), 0);
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.widget_layout);
        remoteViews.setOnClickPendingIntent(R.id.widget_button, pendingIntent);
        appWidgetManager.updateAppWidget(appWidgetIds, remoteViews);
    }


    @Override
    public void onReceive(Context context, Intent intent) {
        // a click on the widget button sends an intent without an action
        if (intent.getAction() == null){
            try {
                updateWidget(context);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }else{
            // Broadcasts that have an action go to the base class, which routes them to onUpdate
            // and the other callbacks.
            super.onReceive(context, intent);
        }
    }

    private void updateWidget(Context context) throws InterruptedException {
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, new Intent(context, WidgetProvider.class), 0);
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.widget_layout);
        remoteViews.setOnClickPendingIntent(R.id.widget_button, pendingIntent);

        Intent launchIntent = new Intent(context, MainActivity.class);
        // The flag is required to start an activity from a receiver context, which has no task of
        // its own.
        launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(launchIntent);

        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        // Updates every instance of this provider through its ComponentName, not just the ids
        // passed to onUpdate.
        appWidgetManager.updateAppWidget(new ComponentName(context, getClass()), remoteViews);
    }
}

/*
 * Serves as the app's single entry point for showing things to the user: toasts, dialogs, pickers,
 * popup menus, an address selector and system notifications, along with a saved list of socket
 * notifications. Most display methods wrap a message in a UICommand and run it through
 * executeUICommand against a context. If the command reports an error, it is queued in
 * undisplayedNotifications and tried again one second later, or when a new-context broadcast
 * arrives. Each socket notification is appended to a list that is rewritten to the user's file,
 * and the list is reloaded from that file on login. Local notifications get increasing IDs and can
 * cancel themselves after a timed sound playback.
 */
package driver.insoftdev.androidpassenger.managers;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.CountDownTimer;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.NotificationCompat;
import android.text.format.Time;
import android.view.MenuItem;
import android.view.View;
import android.widget.PopupMenu;

import com.github.jjobes.slidedatetimepicker.SlideDateTimeListener;
import com.github.jjobes.slidedatetimepicker.SlideDateTimePicker;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import driver.insoftdev.androidpassenger.LoginActivity;
import driver.insoftdev.androidpassenger.MenuActivity;
import driver.insoftdev.androidpassenger.R;
import driver.insoftdev.androidpassenger.Utilities;
import driver.insoftdev.androidpassenger.fragments.AddressSelectorDialogFragment;
import driver.insoftdev.androidpassenger.interfaces.MapCallback;
import driver.insoftdev.androidpassenger.interfaces.MultiDialogCallback;
import driver.insoftdev.androidpassenger.managers.commander.Command;
import driver.insoftdev.androidpassenger.managers.commander.DatePickerSelector;
import driver.insoftdev.androidpassenger.managers.commander.DialogMessage;
import driver.insoftdev.androidpassenger.managers.commander.GenericListPicker;
import driver.insoftdev.androidpassenger.managers.commander.MultiDialogMessage;
import driver.insoftdev.androidpassenger.managers.commander.ToastMessage;
import driver.insoftdev.androidpassenger.managers.commander.UICommand;
import driver.insoftdev.androidpassenger.managers.commander.UIMessage;
import driver.insoftdev.androidpassenger.model.SocketNotification;
import driver.insoftdev.androidpassenger.serverQuery.base.SQError;
import driver.insoftdev.androidpassenger.serverQuery.base.SQResult;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class GlobalNotifier
{
    /**
     * In-memory copy of the saved list. onLogin replaces the whole object, so references held
     * elsewhere before login point to the old list.
     */
    public static ArrayList<SocketNotification>     socketNotificationStack = new ArrayList<>();

    /**
     * Playback modes for createLocalNotificationWithText. A positive value is a number of seconds.
     * PLAYBACK_INFINITE repeats the sound until the notification is dismissed. PLAYBACK_ONE_LOOP
     * matches neither of these checks, so the sound plays once.
     */
    public static final int PLAYBACK_INFINITE = -1;
    public static final int PLAYBACK_ONE_LOOP = -2;

    /**
     * Commands whose display reported an error, waiting to be tried again. The list is static and
     * shared by all callers.
     */
    private static ArrayList<Command>               undisplayedNotifications = new ArrayList<Command>();
    private static CountDownTimer                   redisplayTimer  = null;

    /**
     * Created during class initialization. The constructor's check passes only for this first
     * construction, because INSTANCE is not yet assigned.
     */
    public static GlobalNotifier INSTANCE = new GlobalNotifier( );

    private GlobalNotifier ( )
    {
        if ( INSTANCE != null)
        {
            throw new IllegalStateException( "Already instantiated" );
        }
        init();
    }

    public static GlobalNotifier getInstance ( )
    {
        return INSTANCE;
    }

    private void init ( )
    {
        setNotificationListeners();
    }

    private void onLogin ( )
    {
        // Reads the same key that onSocketNotification writes. When nothing is saved, the list
        // starts empty.
        String savedNotifications = DefaultsManager.readUserStringFromFile( "CSDefaultSocketNotificationStack" );
        if ( savedNotifications != null )
        {
            Gson gson = new Gson();
            java.lang.reflect.Type listType = new TypeToken< ArrayList < SocketNotification > >(){}.getType();
            socketNotificationStack = gson.fromJson( savedNotifications, listType );
        }
        else
        {
            socketNotificationStack = new ArrayList<SocketNotification>();
        }
    }

    private void onLogout ( )
    {

    }

    /**
     * A null notification is ignored. Each add serializes the whole list to JSON and rewrites it
     * under one key, so the file always mirrors memory.
     */
    public void onSocketNotification ( SocketNotification socketNotification )
    {
        if ( socketNotification != null )
        {
            socketNotificationStack.add( socketNotification );
            DefaultsManager.writeUserStringToFile( Utilities.objectToJsonString ( socketNotificationStack ), "CSDefaultSocketNotificationStack" );
        }
    }

    /**
     * A new context may be able to show what failed before, so every queued command is tried
     * again.
     */
    public void onNewContext ( )
    {
        retryDisplayCommands();
    }

    public static void executeUICommand ( Command command, MapCallback completion )
    {
        executeUICommand( command, completion, AppSettings.getDefaultContext() );
    }

    /**
     * Every UICommand-based display funnels through here. The completion may be null, as it is for
     * retries.
     */
    public static void executeUICommand ( Command command, MapCallback completion, Context context )
    {
        command.execute( context, completion );
    }

    /**
     * The callback captures the same command object, so the object that failed is the one that is
     * queued and shown again later.
     */
    public static void displayUIDialog ( UIMessage dialog )
    {
        final UICommand someCommand = new UICommand( dialog );
        executeUICommand ( someCommand, new MapCallback()
        {
            @Override
            public void onComplete( String errString, Map results )
            {
                if ( !errString.equals( SQError.NoErr ) )
                {
                    scheduleRedisplayForCommand ( someCommand );
                }
            }
        }, AppSettings.getDefaultContext() );
    }

    public static void displayWarningMessage ( String message )
    {
        displayToastMessage( message, ToastMessage.MESSAGE_WARNING );
    }

    public static void displayInfoMessage ( String message )
    {
        displayToastMessage( message, ToastMessage.MESSAGE_INFO );
    }
    public static void displaySuccessMessage ( String message )
    {
        displayToastMessage( message, ToastMessage.MESSAGE_SUCCESS );
    }

    /**
     * The type constant selects the toast style, as the warning, info and success wrappers show. A
     * failed toast is queued for another try like a dialog.
     */
    public static void displayToastMessage ( String message, int type )
    {
        final UICommand someCommand = new UICommand( new ToastMessage( message, type ) );
        executeUICommand ( someCommand, new MapCallback()
        {
            @Override
            public void onComplete( String errString, Map results )
            {
                if ( !errString.equals( SQError.NoErr ) )
                {
                    scheduleRedisplayForCommand ( someCommand );
                }
            }
        } );
    }

    /**
     * Shortcut for a titled dialog with an empty message on the default context.
     */
    public static void displayDialog ( String title, String positiveTitle, String negativeTitle, SQResult positiveCallback, SQResult negativeCallback )
    {
        displayDialog( title, "", positiveTitle, negativeTitle, positiveCallback, negativeCallback, AppSettings.getDefaultContext() );
    }

    public static void displayDialog ( String title, String message, String positiveTitle, String negativeTitle, SQResult positiveCallback, SQResult negativeCallback )
    {
        displayDialog( title, message, positiveTitle, negativeTitle, positiveCallback, negativeCallback, AppSettings.getDefaultContext() );
    }

    /**
     * Passing null for the negative title and callback gives a dialog with only a positive button.
     */
    public static void displayUserMessage ( String title, String message, String positiveTitle, SQResult positiveCallback )
    {
        displayDialog( title, message, positiveTitle, null, positiveCallback, null, AppSettings.getDefaultContext() );
    }

    /**
     * Uses the fixed texts "Info" and "Ok" and no callback.
     */
    public static void displayUserMessage ( String message )
    {
        displayDialog( "Info", message, "Ok", null, null, null, AppSettings.getDefaultContext() );
    }

    public static void displayDialog ( String title, String positiveTitle, String negativeTitle, SQResult positiveCallback, SQResult negativeCallback, Context context )
    {
        displayDialog( title, "", positiveTitle, negativeTitle, positiveCallback, negativeCallback, context );
    }

    /**
     * All displayDialog overloads and both displayUserMessage overloads end here.
     */
    public static void displayDialog ( String title, String message, String positiveTitle, String negativeTitle, SQResult positiveCallback, SQResult negativeCallback, Context context )
    {
        final UICommand someCommand = new UICommand( new DialogMessage( title, message, positiveTitle, negativeTitle, positiveCallback, negativeCallback ) );
        executeUICommand ( someCommand, new MapCallback()
        {
            @Override
            public void onComplete( String errString, Map results )
            {
                if ( !errString.equals( SQError.NoErr ) )
                {
                    scheduleRedisplayForCommand ( someCommand );
                }
            }
        }, context );
    }

    /**
     * inputFields lists the text inputs for the dialog, and MultiDialogCallback receives their
     * result.
     */
    public static void displayMultiDialog( String title, String message, String positiveTitle, String negativeTitle, ArrayList< String > inputFields, MultiDialogCallback callback, Context context )
    {
        final UICommand someCommand = new UICommand( new MultiDialogMessage( title, message, positiveTitle, negativeTitle, inputFields, callback ) );
        executeUICommand ( someCommand, new MapCallback()
        {
            @Override
            public void onComplete( String errString, Map results )
            {
                if ( !errString.equals( SQError.NoErr ) )
                {
                    scheduleRedisplayForCommand ( someCommand );
                }
            }
        } , context );
    }

    /**
     * Shortcut with an empty title.
     */
    public static void displayDateSelector ( MapCallback positiveCallback, MapCallback negativeCallback, Context context )
    {
        displayDateSelector( "", positiveCallback, negativeCallback, context );
    }

    /**
     * Shown directly through the activity's fragment manager instead of through a UICommand, so a
     * failed display is not queued for another try. Both callbacks are called without a null
     * check.
     */
    public static void displayDateTimeSelector (final MapCallback positiveCallback, final MapCallback negativeCallback, FragmentActivity fragmentActivity)
    {
        SlideDateTimeListener dateTimeListener = new SlideDateTimeListener()
        {
            @Override
            public void onDateTimeSet(Date date)
            {
                // The picked Date is converted to an android Time and returned under "MapKeyDate".
                Time time = new Time();
                time.set( date.getTime() );
                Map map = new HashMap();
                map.put( "MapKeyDate", time );
                positiveCallback.onComplete( SQError.NoErr, map );
            }

            @Override
            public void onDateTimeCancel()
            {
                // Cancelling reports the localized "canceled" text as the error string, with null
                // results.
                negativeCallback.onComplete( LocalizationManager.getLocalizedStringCapitalizedSentence( R.string.canceled ), null );
            }
        };

        SlideDateTimePicker slideDateTimePicker = new SlideDateTimePicker.Builder( fragmentActivity.getSupportFragmentManager())
                .setListener( dateTimeListener )
                .setInitialDate( new Date() )
                .build();

        slideDateTimePicker.show();
    }

    public static void displayDateSelector ( String title, MapCallback positiveCallback, MapCallback negativeCallback, Context context )
    {
        final UICommand someCommand = new UICommand( new DatePickerSelector( title, positiveCallback, negativeCallback ) );
        executeUICommand ( someCommand, new MapCallback()
        {
            @Override
            public void onComplete( String errString, Map results )
            {
                if ( !errString.equals( SQError.NoErr ) )
                {
                    scheduleRedisplayForCommand ( someCommand );
                }
            }
        }, context );
    }

    /**
     * Defaults to no message, no subtitles and closing the list on click.
     */
    public static void displayListPicker( Context context, String title, ArrayList < String > titles, MapCallback selectionCallback )
    {
        displayListPicker( context, title, null, titles, null, true, selectionCallback );
    }

    public static void displayListPicker( Context context, String title, ArrayList < String > titles, ArrayList < String > subtitles, boolean dismissOnClick, MapCallback selectionCallback )
    {
        displayListPicker( context, title, null, titles, subtitles, dismissOnClick, selectionCallback );
    }

    public static void displayListPicker( Context context, String title, String message, ArrayList < String > titles, ArrayList < String > subtitles, boolean dismissOnClick, MapCallback selectionCallback )
    {
        final UICommand someCommand = new UICommand( new GenericListPicker( title, message, titles, subtitles, dismissOnClick, selectionCallback ) );
        executeUICommand ( someCommand, new MapCallback()
        {
            @Override
            public void onComplete( String errString, Map results )
            {
                if ( !errString.equals( SQError.NoErr ) )
                {
                    scheduleRedisplayForCommand ( someCommand );
                }
            }
        } , context );
    }


    /**
     * Shown at once and never queued. The clicked index is recovered with indexOf on the title, so
     * duplicate titles all map to the first one: with ["A","B","A"], tapping the third item
     * returns index 0.
     */
    public static void displayPopupMenu( View sender, final MapCallback selectionCallback, final ArrayList<String> dataSource, Context context )
    {

        PopupMenu popup = new PopupMenu( context, sender );
        for( String title : dataSource )
        {
            popup.getMenu().add( title );
        }

        popup.setOnMenuItemClickListener( new PopupMenu.OnMenuItemClickListener()
        {
            @Override
            public boolean onMenuItemClick(MenuItem item)
            {

                String title = item.getTitle().toString();
                Integer selectedIndex = dataSource.indexOf( title );

                Map resultMap = new HashMap< String, Object >();
                resultMap.put( "MapKeyTitle", title );
                resultMap.put( "MapKeyIndex", selectedIndex );

                selectionCallback.onComplete( SQError.NoErr, resultMap );

                return true;
            }
        } );

        popup.show();
    }

    /**
     * The fragment is dismissed before the caller's callback runs. The default activity must be a
     * FragmentActivity, because of the cast on the line that fetches the fragment manager.
     */
    public static void displayAddressSelector ( String title, final MapCallback callback )
    {
        final AddressSelectorDialogFragment addressSelectorDialogFragment = new AddressSelectorDialogFragment();
        addressSelectorDialogFragment.setCompletionBlock ( new MapCallback()
        {
            @Override
            public void onComplete( String errString, Map results )
            {
                addressSelectorDialogFragment.dismiss();
                callback.onComplete ( errString, results );
            }
        } );
        addressSelectorDialogFragment.title = title;

        FragmentManager fragmentManager = ( (FragmentActivity)AppSettings.getDefaultActivity() ).getSupportFragmentManager();
        addressSelectorDialogFragment.show( fragmentManager, "dialog" );
    }

    /**
     * Tapping the notification opens MenuActivity when logged in and LoginActivity otherwise. The
     * returned ID lets the caller cancel it later.
     */
    public static int createLocalNotificationWithText ( String message, Context context, final int playbackDuration )
    {
        Intent resultIntent;
        if ( AccountManager.getInstance().isLogged() )
            resultIntent = new Intent( context, MenuActivity.class );
        else
            resultIntent = new Intent( context, LoginActivity.class );

        PendingIntent pendingIntent = PendingIntent.getActivity( context, 0, resultIntent, 0 );

        // The sound comes from a raw resource through an android.resource URI built from the
        // package name.
        Uri defaultSoundUri = Uri.parse("android.resource://" + context.getPackageName() + "/" + R.raw.part1 );

        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder( context )
                .setContentIntent( pendingIntent )
                .setAutoCancel(true)
                .setContentTitle( LocalizationManager.getLocalizedStringCapitalizedSentence ( R.string.booking_notification ) )
                .setSmallIcon( R.drawable.notification_icon )
                .setSound ( defaultSoundUri )
                .setContentText( message);

        Notification mNotification = mBuilder.build();
        // Repeat the sound until cancelled for infinite or timed playback
        if ( playbackDuration == PLAYBACK_INFINITE || playbackDuration > 0 )
            mNotification.flags |= Notification.FLAG_INSISTENT;

        // The ID is taken before notify so that the timer below can cancel this exact
        // notification.
        final int notificationID = getNextNotificationID();
        NotificationManager notificationManager = (NotificationManager) context.getSystemService( Context.NOTIFICATION_SERVICE );
        notificationManager.notify( notificationID, mNotification );
        // Only positive durations get a timer. For example, 5 gives a 5000 ms countdown, after
        // which cancelling removes the notification and stops its repeating sound.
        if ( playbackDuration > 0 )
        {
            AppSettings.getDefaultActivity().runOnUiThread( new Runnable()
            {
                @Override
                public void run()
                {
                    new CountDownTimer( playbackDuration*1000, 1000 )
                    {

                        @Override
                        public void onTick( long millisUntilFinished )
                        {

                        }

                        @Override
                        public void onFinish()
                        {
                            cancelLocalNotification( notificationID );
                        }
                    }.start();
                }
            });
        }

        return notificationID;
    }

    /**
     * Runs on the UI thread of the default activity and uses the default context, not the context
     * the notification was created with.
     */
    public static void cancelLocalNotification ( final int notificationID )
    {
        AppSettings.getDefaultActivity().runOnUiThread( new Runnable()
        {
            @Override
            public void run()
            {
                NotificationManager notificationManager = (NotificationManager) AppSettings.getDefaultContext().getSystemService( Context.NOTIFICATION_SERVICE );
                notificationManager.cancel( notificationID );
            }
        } );
    }

    /**
     * Starts at 1 and is incremented before it is returned, so the first ID is 2, then 3, and so
     * on.
     */
    private static int notificationID = 1;
    private static int getNextNotificationID ( )
    {
        notificationID++;
        return notificationID;
    }

    /**
     * Each call queues the command and starts its own 1-second timer; the field refers only to the
     * latest timer. Whichever timer finishes first tries every queued command.
     */
    private static void scheduleRedisplayForCommand ( UICommand command )
    {
        undisplayedNotifications.add( command );

        redisplayTimer = new CountDownTimer( 1000, 1000 )
        {
            @Override
            public void onTick( long millisUntilFinished )
            {

            }

            @Override
            public void onFinish()
            {
                retryDisplayCommands();
            }
        }.start();
    }

    /**
     * Retries pass a null completion, so this method does not queue a command again if it fails a
     * second time. The list is cleared after the loop, which drops every command that was just
     * tried.
     */
    private static void retryDisplayCommands ( )
    {
        for ( Command command : undisplayedNotifications )
        {
            executeUICommand ( command, null, AppSettings.getDefaultActivity() );
        }
        undisplayedNotifications.clear();
    }

    /**
     * Called once from init. It ties login, logout and new-context broadcasts to their handlers
     * for the life of the process.
     */
    public void setNotificationListeners ( )
    {
        BroadcastReceiver loginNotif = new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                onLogin();
            }
        };

        BroadcastReceiver logoutNotif = new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                onLogout();
            }
        };

        BroadcastReceiver onNewContextNotif = new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                onNewContext();
            }
        };

        NotificationCenter.registerReceiver(loginNotif, NotificationCenter.CSNotificationAccountManagerLogin );
        NotificationCenter.registerReceiver(logoutNotif, NotificationCenter.CSNotificationAccountManagerLogout );
        NotificationCenter.registerReceiver( onNewContextNotif, NotificationCenter.CSNotificationAppSettingsNewContext );
    }
}

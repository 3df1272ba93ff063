/*
 * Handles Firebase Cloud Messaging callbacks. A refreshed token is written to the signed-in user's
 * document. Incoming pushes that carry both a notification part and a type data field become local
 * notifications on the comments CH1 channel. Comment pushes first read the post from Firestore and
 * open the click action with the post's text, gender and relative time. New-message pushes are
 * posted only while ChatActivity reports it is not in the foreground. Reward and console pushes
 * open MainActivity and vibrate briefly; console pushes also pass a title and body that
 * MainActivity shows in a dialog. Notification ids are the current milliseconds cast to int, so
 * successive pushes normally get separate entries.
 */
package com.mivalia.da3m;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.provider.Settings;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.Timestamp;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    private FirebaseFirestore db;
    /**
     * Reused by the new_message, reward and console branches; the comment branch keeps its own
     * locals because its notification is built later, in a callback.
     */
    private NotificationCompat.Builder builder;
    /**
     * Set to the service itself on each message and used for resources, pending intents and the
     * notification manager.
     */
    private Context context;
    private String clickAction;

    @Override
    public void onNewToken(@NonNull String token) {
        super.onNewToken(token);
        // Only updates an existing user document; with nobody signed in the token is not stored
        // here, and MainActivity writes it on its next signed-in start.
        db = FirebaseFirestore.getInstance();
        FirebaseAuth mAuth = FirebaseAuth.getInstance();
        if (mAuth.getCurrentUser() != null) {
            String userId = mAuth.getCurrentUser().getUid();
            Map<String,Object> map = new HashMap<>();
            map.put("token",token);
            db.collection("users").document(userId).update(map);
        }
    }

    @Override
    public void onMessageReceived(@NonNull RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);
        context = this;

        // Pushes that lack a notification part or a type are ignored; the type checks below are
        // separate ifs, and a given type matches only one of them.
        if (remoteMessage.getNotification() != null && remoteMessage.getData().get("type") != null) {
            if (remoteMessage.getData().get("type").equals("comment")) {
                String body = remoteMessage.getNotification().getBody();
                // Kept per message: another push may come before the post below has been read.
                final String postId = remoteMessage.getData().get("post_id");
                final String clickAction = remoteMessage.getNotification().getClickAction();
                String commenterGender = remoteMessage.getData().get("commenter_gender");
                String title = getResources().getString(R.string.new_comment);
                int icon;
                // Any value other than Female gets the male icon.
                if (commenterGender.equals("Female")) {
                    icon = R.drawable.ic_female;
                } else {
                    icon = R.drawable.ic_male;
                }
                // Built now but posted only once the post has been read, which is why it is a
                // local rather than the shared builder field.
                final NotificationCompat.Builder builder = new NotificationCompat.Builder(MyFirebaseMessagingService.this, "comments CH1")
                        .setSmallIcon(icon)
                        .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), icon))
                        .setContentTitle(title)
                        .setSound(Settings.System.DEFAULT_NOTIFICATION_URI)
                        .setContentText(body)
                        .setPriority(NotificationCompat.PRIORITY_DEFAULT);


                db = FirebaseFirestore.getInstance();
                // If the post read fails, no notification is shown for this comment.
                db.collection("posts").document(postId).get().addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
                    @Override
                    public void onComplete(@NonNull Task<DocumentSnapshot> task) {
                        if (task.isSuccessful()) {
                            String post = task.getResult().get("post").toString();
                            String gender = task.getResult().get("gender").toString();
                            // The post's timestamp is read as a Firestore Timestamp, and
                            // GetTimeAgo turns it into the text passed on as dateString.
                            Date dateObj = ((Timestamp) task.getResult().get("timestamp")).toDate();
                            String timeAgo = GetTimeAgo.getTimeAgo(dateObj, context);
                            // The click action names the activity to open; NEW_TASK is needed to
                            // start an activity from a service context, and CLEAR_TASK replaces
                            // whatever task was already open.
                            Intent intent = new Intent(clickAction);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            intent.putExtra("gender", gender);
                            intent.putExtra("dateString", timeAgo);
                            intent.putExtra("post_id", postId);
                            intent.putExtra("post", post);
                            intent.putExtra("foregroundNoti", true);
                            // A time-based request code keeps each pending intent distinct, so
                            // FLAG_UPDATE_CURRENT does not overwrite the extras of an earlier
                            // comment notification.
                            PendingIntent pendingIntent = PendingIntent.getActivity(context,
                                    (int) System.currentTimeMillis(), intent, PendingIntent.FLAG_UPDATE_CURRENT);
                            builder.setContentIntent(pendingIntent)
                                    .setAutoCancel(true);
                            NotificationManagerCompat managerCompat = NotificationManagerCompat.from(context);
                            managerCompat.notify((int) (System.currentTimeMillis()), builder.build());
                        }
                    }
                });
            }

            if (remoteMessage.getData().get("type").equals("new_message")) {
                // Static flag read from ChatActivity; while a chat is on screen, new messages post
                // no system notification.
                if (!ChatActivity.isForegrounded) {
                    String body = remoteMessage.getNotification().getBody();
                    String title = getResources().getString(R.string.new_message_noti);
                    clickAction = remoteMessage.getNotification().getClickAction();
                    String senderGender = remoteMessage.getData().get("sender_gender");
                    String userId = remoteMessage.getData().get("user_id");
                    String convId = remoteMessage.getData().get("conv_id");
                    int icon;
                    if (senderGender.equals("Female")) {
                        icon = R.drawable.ic_female;
                    } else {
                        icon = R.drawable.ic_male;
                    }
                    builder = new NotificationCompat.Builder(MyFirebaseMessagingService.this, "comments CH1")
                            .setSmallIcon(icon)
                            .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), icon))
                            .setContentTitle(title)
                            .setSound(Settings.System.DEFAULT_NOTIFICATION_URI)
                            .setContentText(body)
                            .setPriority(NotificationCompat.PRIORITY_DEFAULT);

                    // The extras carry the other user's id and the conversation id to the screen
                    // named by the click action.
                    Intent intent = new Intent(clickAction);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    intent.putExtra("foregroundNoti", true);
                    intent.putExtra("user_id", userId);
                    intent.putExtra("conv_id", convId);
                    PendingIntent pendingIntent = PendingIntent.getActivity(context,
                            (int) System.currentTimeMillis(), intent, PendingIntent.FLAG_UPDATE_CURRENT);
                    builder.setContentIntent(pendingIntent)
                            .setAutoCancel(true);
                    NotificationManagerCompat managerCompat = NotificationManagerCompat.from(context);
                    managerCompat.notify((int) (System.currentTimeMillis()), builder.build());
                }
            }

            if (remoteMessage.getData().get("type").equals("reward_notification")) {
                String body = remoteMessage.getNotification().getBody();
                String title = getResources().getString(R.string.reward_noti);
                // Reward notifications use a fixed small icon rather than one chosen from the push
                // data.
                builder = new NotificationCompat.Builder(MyFirebaseMessagingService.this, "comments CH1")
                        .setContentTitle(title)
                        .setSmallIcon(R.drawable.ic_male)
                        .setSound(Settings.System.DEFAULT_NOTIFICATION_URI)
                        .setContentText(body)
                        .setPriority(NotificationCompat.PRIORITY_DEFAULT);

                Intent intent = new Intent(MyFirebaseMessagingService.this, MainActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TASK);
                // The request code is a random number from 0 to 99; this intent carries no extras,
                // so sharing a pending intent with an earlier reward changes nothing visible.
                PendingIntent pendingIntent = PendingIntent.getActivity(context,
                        (int) (Math.random() * 100), intent, PendingIntent.FLAG_UPDATE_CURRENT);
                builder.setContentIntent(pendingIntent)
                        .setAutoCancel(true);
                NotificationManagerCompat managerCompat = NotificationManagerCompat.from(context);
                managerCompat.notify((int) (System.currentTimeMillis()), builder.build());

                // A short 100 ms buzz; VibrationEffect exists only from API 26, so older devices
                // use the plain millisecond overload.
                Vibrator v = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    v.vibrate(VibrationEffect.createOneShot(100, VibrationEffect.DEFAULT_AMPLITUDE));
                }else{
                    v.vibrate(100);
                }
            }

            if (remoteMessage.getData().get("type").equals("console")) {
                // Console pushes take their title and body from data fields instead of the
                // notification part and pass them on, so MainActivity can repeat them in a dialog.
                String body = remoteMessage.getData().get("body");
                String title = remoteMessage.getData().get("title");

                builder = new NotificationCompat.Builder(MyFirebaseMessagingService.this, "comments CH1")
                        .setContentTitle(title)
                        .setSmallIcon(R.drawable.ic_launcher)
                        .setSound(Settings.System.DEFAULT_NOTIFICATION_URI)
                        .setContentText(body)
                        .setPriority(NotificationCompat.PRIORITY_DEFAULT);

                Intent intent = new Intent(MyFirebaseMessagingService.this, MainActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TASK);
                intent.putExtra("type", "console");
                intent.putExtra("title", title);
                intent.putExtra("body", body);
                PendingIntent pendingIntent = PendingIntent.getActivity(context,
                        (int) System.currentTimeMillis(), intent, PendingIntent.FLAG_UPDATE_CURRENT);
                builder.setContentIntent(pendingIntent)
                        .setAutoCancel(true);
                NotificationManagerCompat managerCompat = NotificationManagerCompat.from(context);
                managerCompat.notify((int) (System.currentTimeMillis()), builder.build());

                Vibrator v = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    v.vibrate(VibrationEffect.createOneShot(100, VibrationEffect.DEFAULT_AMPLITUDE));
                }else{
                    v.vibrate(100);
                }
            }

        }

    }

}

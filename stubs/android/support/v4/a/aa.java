/*
 * Stand-in for the support library's NotificationCompat under its shortened names
 * (android.support.v4.a.aa): d is the builder and b the big-picture style, both handing on to
 * android.app.Notification.
 */
package android.support.v4.a;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Bitmap;

public class aa {

    /** NotificationCompat.Builder. */
    public static class d {

        private final Notification.Builder builder;

        @SuppressWarnings("deprecation")
        public d(Context context) {
            builder = new Notification.Builder(context);
        }

        public d(Context context, String channelId) {
            builder = new Notification.Builder(context, channelId);
        }

        /** Small icon. */
        public d a(int icon) {
            builder.setSmallIcon(icon);
            return this;
        }

        /** When. */
        public d a(long when) {
            builder.setWhen(when);
            return this;
        }

        /** Defaults. */
        @SuppressWarnings("deprecation")
        public d b(int defaults) {
            builder.setDefaults(defaults);
            return this;
        }

        /** Content intent. */
        public d a(PendingIntent intent) {
            builder.setContentIntent(intent);
            return this;
        }

        /** Content text. */
        public d b(CharSequence text) {
            builder.setContentText(text);
            return this;
        }

        /** Content title. */
        public d a(CharSequence title) {
            builder.setContentTitle(title);
            return this;
        }

        /** Auto-cancel. */
        public d a(boolean autoCancel) {
            builder.setAutoCancel(autoCancel);
            return this;
        }

        /** Style. */
        public d a(b style) {
            builder.setStyle(style.style);
            return this;
        }

        /** Builds the notification. */
        public Notification a() {
            return builder.build();
        }
    }

    /** NotificationCompat.BigPictureStyle. */
    public static class b {

        private final Notification.BigPictureStyle style = new Notification.BigPictureStyle();

        /** Big picture. */
        public b a(Bitmap picture) {
            style.bigPicture(picture);
            return this;
        }

        /** Summary text. */
        public b a(CharSequence summary) {
            style.setSummaryText(summary);
            return this;
        }
    }
}

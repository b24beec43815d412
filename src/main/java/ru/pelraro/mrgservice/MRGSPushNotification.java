package ru.pelraro.mrgservice;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Date;

/**
 * A notification: a local one that the game schedules for a date, or a remote one.
 */
public class MRGSPushNotification {

    /**
     * Also the system notification id and the alarm's request code, which is why a later one of
     * the same id replaces it.
     */
    private final int id;
    @Nullable
    private final String title;
    @Nullable
    private final String message;
    @NonNull
    private final Date date;
    @Nullable
    private String icon;
    @Nullable
    private String largeIcon;
    /**
     * Never null: the setter turns null into an empty map, so the JSON always holds a payload
     * object.
     */
    @NonNull
    private MRGSMap developerPayload = new MRGSMap();
    @Nullable
    private String channelId;
    @Nullable
    private String group;

    /**
     * @param id   the notification's id; a later one of the same id replaces it
     * @param date when it is shown
     */
    public MRGSPushNotification(int id, @Nullable String title, @Nullable String message, @NonNull Date date) {
        this.id = id;
        this.title = title;
        this.message = message;
        this.date = date;
    }

    public int getId() {
        return id;
    }

    @Nullable
    public String getTitle() {
        return title;
    }

    @Nullable
    public String getMessage() {
        return message;
    }

    @NonNull
    public Date getDate() {
        return date;
    }

    /**
     * The entry name of the small icon's drawable or mipmap; the centre's icon when null.
     */
    @Nullable
    public String getIcon() {
        return icon;
    }

    public void setIcon(@Nullable String icon) {
        this.icon = icon;
    }

    /**
     * The entry name of the large icon's drawable or mipmap; the centre's large icon when null.
     */
    @Nullable
    public String getLargeIcon() {
        return largeIcon;
    }

    public void setLargeIcon(@Nullable String largeIcon) {
        this.largeIcon = largeIcon;
    }

    /**
     * The game's data, handed back with the notification to the delegates.
     */
    @NonNull
    public MRGSMap getDeveloperPayload() {
        return developerPayload;
    }

    public void setDeveloperPayload(@Nullable MRGSMap developerPayload) {
        this.developerPayload = developerPayload != null ? developerPayload : new MRGSMap();
    }

    /**
     * The channel it is shown in; the app's default channel when null.
     */
    @Nullable
    public String getChannelId() {
        return channelId;
    }

    public void setChannelId(@Nullable String channelId) {
        this.channelId = channelId;
    }

    /**
     * Notifications of one group are shown together; opening the group tells the group delegate.
     */
    @Nullable
    public String getGroup() {
        return group;
    }

    public void setGroup(@Nullable String group) {
        this.group = group;
    }

    @NonNull
    String asJsonString() {
        // The keys must match those fromJson reads. This text travels in the tap intent and in the
        // shown notification's extras.
        MRGSMap map = new MRGSMap("id", id);
        map.put("title", title);
        map.put("message", message);
        // Milliseconds since the epoch, read back as a Number.
        map.put("date", date.getTime());
        map.put("icon", icon);
        map.put("largeIcon", largeIcon);
        map.put("payload", developerPayload);
        map.put("channelId", channelId);
        map.put("group", group);
        return map.asJsonString();
    }

    /**
     * Reverses {@link #asJsonString()}; null when the text is not a notification.
     */
    @Nullable
    static MRGSPushNotification fromJson(@Nullable String json) {
        MRGSMap map = MRGSJson.mapWithString(json);
        // id and date are required. Any Number type the parser yields is accepted, since intValue
        // and longValue convert it.
        if (map == null || !(map.get("id") instanceof Number) || !(map.get("date") instanceof Number)) {
            return null;
        }
        MRGSPushNotification push = new MRGSPushNotification(((Number) map.get("id")).intValue(),
                (String) map.get("title"), (String) map.get("message"), new Date(((Number) map.get("date")).longValue()));
        push.icon = (String) map.get("icon");
        push.largeIcon = (String) map.get("largeIcon");
        // Nested objects parse as MRGSMap; a missing payload becomes an empty map through the
        // setter.
        push.setDeveloperPayload((MRGSMap) map.get("payload"));
        push.channelId = (String) map.get("channelId");
        push.group = (String) map.get("group");
        return push;
    }

    @NonNull
    @Override
    public String toString() {
        // Carries every field, so a log line shows the whole notification.
        return "MRGSPushNotification" + asJsonString();
    }

    /**
     * A channel of notifications the user can set apart (Android 8 and later).
     */
    public static class MRGSPushNotificationChannel {

        @NonNull
        private final String id;
        @NonNull
        private final CharSequence name;
        private final int importance;
        @Nullable
        private String description;
        @Nullable
        private String groupId;

        /**
         * @param importance one of NotificationManager's IMPORTANCE_ values
         */
        public MRGSPushNotificationChannel(@NonNull String id, @NonNull CharSequence name, int importance) {
            // Fixed once made; only the description and group id can be set later.
            this.id = id;
            this.name = name;
            this.importance = importance;
        }

        @NonNull
        public String getId() {
            return id;
        }

        @NonNull
        public CharSequence getName() {
            return name;
        }

        public int getImportance() {
            return importance;
        }

        @Nullable
        public String getDescription() {
            return description;
        }

        public void setDescription(@Nullable String description) {
            this.description = description;
        }

        /**
         * The id of the channel group it belongs to, or null.
         */
        @Nullable
        public String getGroupId() {
            return groupId;
        }

        public void setGroupId(@Nullable String groupId) {
            this.groupId = groupId;
        }
    }

    /**
     * A group of channels, as the system settings show them.
     */
    public static class MRGSPushNotificationChannelsGroup {

        @NonNull
        private final String id;
        @NonNull
        private final CharSequence name;

        public MRGSPushNotificationChannelsGroup(@NonNull String id, @NonNull CharSequence name) {
            this.id = id;
            this.name = name;
        }

        @NonNull
        public String getId() {
            return id;
        }

        @NonNull
        public CharSequence getName() {
            return name;
        }
    }
}

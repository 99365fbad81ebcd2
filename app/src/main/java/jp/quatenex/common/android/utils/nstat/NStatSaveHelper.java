/*
 * Builds the gdid string for a save event. A Builder collects values under fixed keys, and build
 * puts the Type code first and wraps the finished string in an immutable helper whose getGdid
 * returns it. For example, new Builder(Type.PHOTO).setFilter("f1").setStamp(2).build() gives
 * "type:photo|filter:f1|stamp:2". Keys that were never set are left out of the string.
 */
package jp.quatenex.common.android.utils.nstat;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The gdid of a save event: what the saved photo or video was made with, as "key:value" pairs
 * joined by "|", in the order they were set.
 */
public class NStatSaveHelper {

    public enum Type {
        PHOTO("photo"), RECORD("record"), EDIT("edit");

        /**
         * This code is what appears after "type:" at the head of the gdid.
         */
        final String code;

        Type(String code) {
            this.code = code;
        }
    }

    private final String gdid;

    /**
     * This constructor is package-private, so code outside this package gets an instance only
     * through Builder.build.
     */
    NStatSaveHelper(String gdid) {
        this.gdid = gdid;
    }

    public String getGdid() {
        return gdid;
    }

    public static class Builder {

        private final Type type;
        /**
         * A LinkedHashMap keeps the order in which keys were first put. Setting a key again
         * replaces its value but keeps its first position: setFilter("a"), setStamp(1),
         * setFilter("b") gives "filter:b|stamp:1".
         */
        private final Map<String, String> values = new LinkedHashMap<String, String>();

        public Builder(Type type) {
            this.type = type;
        }

        private Builder put(String key, Object value) {
            // String.valueOf turns a null into "null", booleans into "true"/"false" and numbers
            // into decimal text.
            values.put(key, String.valueOf(value));
            return this;
        }

        public Builder setFilter(String filter) {
            return put("filter", filter);
        }

        public Builder setFrame(String frame) {
            return put("frame", frame);
        }

        public Builder setStamp(int count) {
            return put("stamp", count);
        }

        public Builder setText(int count) {
            return put("text", count);
        }

        public Builder setBrush(boolean used) {
            return put("brush", used);
        }

        public Builder setCrop(boolean used) {
            return put("crop", used);
        }

        public Builder setBeauty(boolean used) {
            return put("beauty", used);
        }

        public Builder setFrom(String from) {
            return put("from", from);
        }

        public Builder setWatermark(Object watermark) {
            return put("watermark", watermark);
        }

        public Builder setRatio(String ratio) {
            return put("ratio", ratio);
        }

        public Builder setIsFaceFront(boolean front) {
            return put("front", front);
        }

        public Builder setStickerId(long stickerId) {
            return put("sticker", stickerId);
        }

        public Builder setVideoTime(long videoTime) {
            return put("time", videoTime);
        }

        public NStatSaveHelper build() {
            // The type entry always comes first, ahead of every set value.
            StringBuilder sb = new StringBuilder("type:").append(type.code);
            for (Map.Entry<String, String> e : values.entrySet()) {
                sb.append('|').append(e.getKey()).append(':').append(e.getValue());
            }
            return new NStatSaveHelper(sb.toString());
        }
    }
}

// Stand-in for com.zxy.tiny.Tiny: decodes a photo file through BitmapFactory, subsampled to fit the options' size.
package com.zxy.tiny;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public class Tiny {
    private static final Tiny INSTANCE = new Tiny();

    public static Tiny getInstance() {
        return INSTANCE;
    }

    public BitmapCompressEngine source(String path) {
        return new BitmapCompressEngine(path);
    }

    public static class BitmapCompressOptions {
        public int width = 1920;
        public int height = 1920;
        public Bitmap.Config config = Bitmap.Config.ARGB_8888;
    }

    public static class BitmapResult {
        public Bitmap bitmap;
    }

    public static class BitmapCompressEngine {
        private final String path;
        private BitmapCompressOptions options = new BitmapCompressOptions();

        BitmapCompressEngine(String path) {
            this.path = path;
        }

        public BitmapCompressEngine asBitmap() {
            return this;
        }

        public BitmapCompressEngine withOptions(BitmapCompressOptions options) {
            this.options = options;
            return this;
        }

        public BitmapResult compressSync() {
            BitmapFactory.Options o = new BitmapFactory.Options();
            o.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(path, o);
            o.inSampleSize = 1;
            while (o.outWidth / (o.inSampleSize * 2) >= options.width || o.outHeight / (o.inSampleSize * 2) >= options.height) {
                o.inSampleSize *= 2;
            }
            o.inJustDecodeBounds = false;
            o.inPreferredConfig = options.config;
            BitmapResult result = new BitmapResult();
            result.bitmap = BitmapFactory.decodeFile(path, o);
            return result;
        }
    }
}

/*
 * Loads image files into bitmaps sized for display. getSuitableBitmap first reads only the bounds
 * and picks a power-of-two subsample with getInSampleSize. It then decodes and shrinks further by
 * the factor from getScale so the image fits the target box. The head-picture and item helpers
 * call it with fixed targets, and some wrap the result in getRoundCornerBitmap. getCache and
 * makeNomediaFile handle files under external storage.
 */
package com.qualero.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * 图片相关方法
 */
public class ImageUtil {


    // 头像
    public static final int headPicWidth = 282;
    public static final int headPicHeight = 282;

    // 通用
    public static final int itemPicWidth = 720;
    public static final int itemPicHeight = 1280;

    // 自动计算图片缩小的倍数
    public static int getInSampleSize(int srcWidth, int srcHeight, int tarWidth, int tarHeight) {
        // Orders the pair so srcWidth holds the longer side, so callers may pass width and height
        // in either order with the same result.
        if (srcWidth < srcHeight){
            int tw=srcWidth;
            srcWidth=srcHeight;
            srcHeight=tw;
        }
        int dst = 0;
        int src = 0;
        // Cross-multiplied aspect check: it picks the side that limits the fit, and dst and src
        // become that source side and its target.
        if (srcWidth * tarHeight > srcHeight * tarWidth) {
            dst = srcWidth;
            src = tarWidth;
        } else {
            dst = srcHeight;
            src = tarHeight;
        }
        // Below twice the target, no subsampling is needed.
        if (dst < src * 2) {
            return 1;
        }
        // Finds the power of two k with src*k <= dst < src*2k. Example: 4000x3000 into 720x1280
        // gives dst 4000 and src 720, and 2880 <= 4000 < 5760 returns 4.
        for (int inSampleSize = 1; inSampleSize <= 128; inSampleSize *= 2) {
            if (dst >= src * inSampleSize && dst < src * 2 * inSampleSize) {
                return inSampleSize;
            }
        }
        // Sources of 256 or more times the target fall through to 256.
        return 256;
    }

    // 自动计算图片缩放的比例
    public static float getScale(int srcWidth, int srcHeight, int tarWidth, int tarHeight, boolean rotated) {
        // 图片有旋转参数的情况下,先交换宽高
        if (rotated && srcWidth < srcHeight) {
            int iTemp = srcWidth;
            srcWidth = srcHeight;
            srcHeight = iTemp;
        }
        int dst = 0;
        int src = 0;
        if (srcWidth * tarHeight > srcHeight * tarWidth) {
            dst = srcWidth;
            src = tarWidth;
        } else {
            dst = srcHeight;
            src = tarHeight;
        }
        // Never enlarges: a source that already fits returns 1.
        if (dst <= src) {
            return 1;
        }
        // Example: 1000x750 into 720x1280 picks the width, since 1000*1280 > 750*720, giving
        // 720/1000 = 0.72.
        return (float) src / dst;
    }

    // 根据字符串得到缓存中的文件
    public static File getCache(String filePath, String filename) {
        File file = null;
        // A blank filename returns null without touching storage.
        if (filename.trim().length() < 1) {
            return file;
        }

        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            // filePath is appended straight to the storage root's path string, so it needs its own
            // leading separator.
            String path = Environment.getExternalStorageDirectory() + filePath;
            File dir = new File(path);
            if (dir.exists()) {
                file = new File(path, filename);
                if (file.exists()) {
                    return file;
                } else {
                    return null;
                }
            }
        }
        // Reached with file still null when storage is not mounted or the directory is missing, so
        // the result is non-null only for an existing file.
        return file;
    }

    /**
     * 头像
     */
    public static Bitmap getHeadPicBitmap(File file) {
        // Round corners of radius 10 are applied to the 282x282 fit, and a failed decode passes
        // null through and returns null.
        return getRoundCornerBitmap(getSuitableBitmap(file, headPicWidth, headPicHeight, false), 10);
    }

    public static Bitmap getHeadPicThumbnailBitmap(File file) {
        return getRoundCornerBitmap(getSuitableBitmap(file, 150, 150, false), 10);
    }

    public static Bitmap getItemPicBitmap(File file) {
        // Passes 1280 as the target width and 720 as the target height.
        return getSuitableBitmap(file, itemPicHeight, itemPicWidth, false);
    }

    public static Bitmap getItemPicThumbnailBitmap(File file) {
        return getSuitableBitmap(file, 200, 220, false);
    }

    public static Bitmap getItemPicThumbnailRotateBitmap(File file) {
        // Same 200x220 box as above, but getScale may swap a portrait source's sides first.
        return getSuitableBitmap(file, 200, 220, true);
    }

    public static Bitmap getBiaoPanPicBitmap(File file) {
        // Radius 0 yields the square ARGB_8888 copy.
        return getRoundCornerBitmap(getSuitableBitmap(file, 282, 282, false), 0);
    }

    /**
     * 获取一张缩放好的图片
     */
    public static Bitmap getSuitableBitmap(File file, int tarWidth, int tarHeight, boolean rotated) {
        Bitmap squareBitmap = null;
        InputStream in = null;

        BitmapFactory.Options options = new BitmapFactory.Options();
        // This pass reads only the dimensions into options, without allocating pixels.
        options.inJustDecodeBounds = true;

        try {
            in = new FileInputStream(file);
            BitmapFactory.decodeStream(in, null, options);
            in.close();
            int srcWidth = options.outWidth;
            int srcHeight = options.outHeight;
            // Height and width go in swapped, which getInSampleSize's own ordering makes harmless.
            int inSampleSize = ImageUtil.getInSampleSize(srcHeight, srcWidth, tarWidth, tarHeight);
            // Fresh options clear inJustDecodeBounds, so the second pass decodes pixels.
            options = new BitmapFactory.Options();
            options.inSampleSize = inSampleSize;
            in = new FileInputStream(file);
            squareBitmap = BitmapFactory.decodeStream(in, null, options);
            // The options now report the subsampled size, so this factor only trims what
            // subsampling left over.
            float fScale = ImageUtil.getScale(options.outHeight, options.outWidth, tarWidth, tarHeight, rotated);
            if (fScale != 1) {
                Matrix matrix = new Matrix();
                int swidth = squareBitmap.getWidth();
                int sheight = squareBitmap.getHeight();
                if (fScale != 1) {
                    matrix.postScale(fScale, fScale);
                }
                // Filtered scaling creates a new bitmap from the whole decoded image.
                squareBitmap = Bitmap.createBitmap(squareBitmap, 0, 0, swidth, sheight, matrix, true);
            }
        } catch (IOException e) {
            // Unreadable files and running out of memory both return null instead of throwing.
            return null;
        } catch (OutOfMemoryError e) {
            return null;
        } finally {
            // Closes the second stream; the first was closed after the bounds pass.
            try { if (in != null) in.close(); } catch (IOException e) {}
        }
        return squareBitmap;
    }

    /**
     * Copies into ARGB_8888 with corners of radius roundPX. Pixels outside the corners are
     * transparent, and a radius of 0 gives a square copy. A null bitmap gives null.
     */
    public static Bitmap getRoundCornerBitmap(Bitmap bitmap, float roundPX) {
        if (bitmap == null) return null;
        Bitmap dstbmp = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(dstbmp);
        // Only this colour's full alpha matters: SRC_IN keeps source pixels scaled by the
        // destination alpha, so the grey never shows.
        int color = 0xff424242;
        Paint paint = new Paint();
        Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        RectF rectF = new RectF(rect);
        paint.setAntiAlias(true);
        // 得到画布并剪出相应的圆角区域（之外区域会变为透明）
        canvas.drawARGB(0, 0, 0, 0);
        paint.setColor(color);

        canvas.drawRoundRect(rectF, roundPX, roundPX, paint);

        // 将源图片绘制到这个圆角矩形上
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        // The same rect as source and destination keeps the size, copying at 1:1.
        canvas.drawBitmap(bitmap, rect, rect, paint);
        return dstbmp;
    }

    public static void makeNomediaFile(File directory) {
        // Non-directories, including paths that do not exist, are skipped.
        if (!directory.isDirectory()) {
            return;
        }
        // A .nomedia file tells Android's media scanner to skip the directory. An existing one is
        // left as is, and any error is ignored.
        File f = new File(directory, ".nomedia");
        try {
            f.createNewFile();
        } catch (Exception e) {
        }
    }

}

/*
 * Sizes bitmap decodes to an ImageView and builds the memory cache key. getImageSize() finds a
 * target size from the view, its layout params, its maximum size or the screen.
 * calculateInSampleSize() turns the decoded bounds and that size into a downsampling factor.
 * CacheKey hashes the query-less url together with the target size.
 */
package com.bradeno.manager1.component.image;

import android.graphics.BitmapFactory;
import android.util.DisplayMetrics;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.lang.reflect.Field;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class ImageUtils {

    /**
     * 计算压缩率
     */
    public static int calculateInSampleSize(BitmapFactory.Options options,
                                            int reqWidth, int reqHeight) {
        // 原图的宽高
        int width = options.outWidth;
        int height = options.outHeight;
        // Stays 1 when the image fits both targets. Otherwise each ratio is rounded to the nearest
        // whole number and the larger wins: 4000x3000 into 1000x1000 gives 4.0 and 3.0, so 4,
        // while 1400x900 into 1000x1000 gives 1.4, which rounds to 1, so no reduction.
        int inSampleSize = 1;

        if (width > reqWidth || height > reqHeight) {
            // 计算实际宽高和目标宽高的比率
            float widthRatio = width * 1.0f / reqWidth;
            float heightRatio = height * 1.0f / reqHeight;

            inSampleSize = Math.max(Math.round(widthRatio), Math.round(heightRatio));
        }

        return inSampleSize;
    }


    /**
     * 从ImageView本身及LayoutParams中获取我们想要的宽和高
     */
    public static ImageSize getImageSize(ImageView imageView){
        // Each dimension falls back in turn through the measured size, the layout param, the
        // view's maximum and the screen size, taking the first positive value.
        ImageSize imageSize = new ImageSize();
        DisplayMetrics displayMetrics = imageView.getContext().getResources().getDisplayMetrics();
        ViewGroup.LayoutParams lp = imageView.getLayoutParams();

        int width = imageView.getWidth();//获取imageview的宽
        if(width <= 0){
            // MATCH_PARENT and WRAP_CONTENT are negative constants, so such a layout param falls
            // through to the next source.
            width = lp.width;//获取imageview在layout中声明的宽
        }
        if(width <= 0){
            width = getMaxFieldValue(imageView, "mMaxWidth");
        }
        if(width <= 0){
            width = displayMetrics.widthPixels;//获取屏幕的宽
        }

        int height = imageView.getHeight();//获取imageview的高
        if(height <= 0){
            height = lp.height;// 获取imageview在layout中声明的高
        }
        if(height <= 0){
            height = getMaxFieldValue(imageView, "mMaxHeight");
        }
        if(height <= 0){
            height = displayMetrics.heightPixels;// 获取屏幕的高
        }

        imageSize.width = width;
        imageSize.height = height;
        return imageSize;
    }

    /**
     * Reads a private int field declared on ImageView by reflection. It returns 0 when the field
     * cannot be read or its value is not strictly between 0 and Integer.MAX_VALUE, so an unbounded
     * maximum counts as unset.
     */
    private static int getMaxFieldValue(Object object, String fieldName){
        int maxValue = 0;
        try{
            Field field = ImageView.class.getDeclaredField(fieldName);//获取imageview中的成员变量
            field.setAccessible(true);
            int fieldValue = field.getInt(object);
            if(fieldValue > 0 && fieldValue < Integer.MAX_VALUE){
                maxValue = fieldValue;
            }
        } catch (Exception e){

        }
        return maxValue;
    }


    public static class CacheKey {
        String url = "";
        String key = "";

        public CacheKey(ImageView imageView, String url){
            this.url = url;
            this.key = stripQuery(this.url) + getImageSize(imageView).toString();
            this.key = md5(key);
        }

        /**
         * Cuts at the first '?'; a url without one is returned unchanged.
         */
        private static String stripQuery(String url){
            String strippedUrl = url;
            if(url.contains("?")){
                strippedUrl = url.substring(0, url.indexOf("?"));
            }

            return strippedUrl;
        }

        public String getUrl() {
            return url;
        }

        public String getStrippedUrl(){
            return stripQuery(getUrl());
        }

        public String getKey() {
            return key;
        }

        public static String bytesToHex(byte[] bytes) {
            StringBuilder sb = new StringBuilder();
            for (byte b : bytes) {
                String hex = Integer.toHexString(0xFF & b);
                if (hex.length() == 1) {
                    sb.append('0');
                }
                sb.append(hex);
            }
            return sb.toString();
        }

        public static String md5(String url) {
            String cacheKey;
            try {
                final MessageDigest mDigest = MessageDigest.getInstance("md5");
                cacheKey = bytesToHex(mDigest.digest(url.getBytes()));
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
                cacheKey = null;
            }
            return cacheKey;
        }
    }

    public static class ImageSize{
        int width;
        int height;

        @Override
        public String toString(){
            // Formats the size as "_W*H", e.g. "_200*100", which is appended to the url inside the
            // key.
            return "_" + String.valueOf(width) + "*" + String.valueOf(height);
        }

    }
}

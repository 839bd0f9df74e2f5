/*
 * Receives an OkHttp outcome on a background thread and delivers it on the main thread.
 * postResponse turns non-2xx codes and parse errors into onFailure; otherwise it parses the body
 * with the subclass's parseResponse and posts the result to onSuccess. The nested classes supply
 * ready-made parsers for a sampled Bitmap, a file saved to disk with progress, a String and the
 * raw Response, leaving onSuccess and onFailure to subclasses. HttpRequest also uses the static
 * main-thread Handler for upload progress.
 */
package com.alnoto.nemo.http;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import okhttp3.Call;
import okhttp3.Response;

public abstract class ResultCallback<T> {
    /**
     * 请求成功的回调函数，在UI线程中
     */
    public abstract void onSuccess(T result);

    /**
     * 请求错误的回调函数，在UI线程中
     */
    public abstract void onFailure(Call call, Exception error);

    /**
     * 解析 Response 的接口，在子线程中执行
     *
     * @param response Okhttp Response
     * @return T类型结果
     */
    public abstract T parseResponse(Call call, Response response);

    /**
     * Bound to the main Looper when the class loads, so posts from any thread run on the UI
     * thread.
     */
    public static Handler mainHandler = new Handler(Looper.getMainLooper());

    public void postFailure(final Call call, final Exception error) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                onFailure(call, error);
            }
        });
    }

    public void postResponse(Call call, Response response) {
        // isSuccessful covers codes 200 to 299. For example, a 404 reaches onFailure as an
        // IOException with the message HTTP 404, and parseResponse is not called.
        if (!response.isSuccessful()) {
            postFailure(call, new java.io.IOException("HTTP " + response.code()));
            return;
        }
        final T result;
        try {
            result = parseResponse(call, response);
        } catch (RuntimeException e) {
            postFailure(call, e);
            return;
        }
        // result is final so the Runnable can carry it to the main thread.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                onSuccess(result);
            }
        });
    }

    /**
     * 上传或者下载进度回调
     *
     * @param percent 进度百分比
     * @param total 总长度
     */
    public void onProgress(float percent, long total) {

    }

    public abstract static class BitmapCallback extends ResultCallback<Bitmap> {
        /**
         * Zero in either dimension means the image is decoded at full size.
         */
        private int targetWidth;
        private int targetHeight;

        @Override
        public Bitmap parseResponse(Call call, Response response) {
            return decodeBitmap(call, response);
        }

        public BitmapCallback() {
        }

        public BitmapCallback(int width, int height) {
            this.targetWidth = width;
            this.targetHeight = height;
        }

        /**
         * Usable only after the view has been laid out; before that, width or height is 0 and
         * construction throws.
         */
        public BitmapCallback(ImageView imageView) {
            int width = imageView.getWidth();
            int height = imageView.getHeight();

            if (width > 0 && height > 0) {
                this.targetWidth = width;
                this.targetHeight = height;
            } else {
                throw new RuntimeException("无法获取ImageView的width或height");
            }
        }

        public Bitmap decodeBitmap(Call call, Response response) {
            if (targetWidth == 0 || targetHeight == 0) {
                // On the full-size path, a body that cannot be decoded yields null, which is
                // passed to onSuccess unchanged.
                return BitmapFactory.decodeStream(response.body().byteStream());
            }
            // 压缩图片
            Bitmap bitmap = decodeSampled(response);
            return bitmap;
        }

        private Bitmap decodeSampled(Response response) {
            byte[] data = null;
            try {
                // The whole body is buffered because it is decoded twice, once for bounds and once
                // for pixels.
                data = response.body().bytes();
            } catch (IOException e) {
                throw new RuntimeException(e);
            }

            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            // With inJustDecodeBounds set, only outWidth and outHeight are filled and no pixels
            // are allocated.
            Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, options);

            int imageWidth = options.outWidth;
            int imageHeight = options.outHeight;
            // 缩放的比例
            int widthScale = (int) Math.floor(imageWidth / (float) targetWidth);
            int heightScale = (int) Math.floor(imageHeight / (float) targetHeight);
            int scale;
            if (widthScale > 1 || heightScale > 1) {
                scale = Math.max(widthScale, heightScale);
            } else {
                scale = 1;
            }

            options.inSampleSize = scale;
            options.inJustDecodeBounds = false;// 获取新的大小
            bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, options);
            // A null here means the bytes could not be decoded as an image; throwing sends that
            // case to onFailure.
            if (bitmap == null) {
                throw new RuntimeException("Failed to decode stream.");
            }

            return bitmap;
        }
    }

    public abstract static class FileCallback extends ResultCallback<File> {
        private final String dirPath;
        private final String fileName;

        @Override
        public File parseResponse(Call call, Response response) {
            File file = saveFile(call, response);
            return file;
        }

        public FileCallback(String destDirPath, String fileName) {
            this.dirPath = destDirPath;
            this.fileName = fileName;
        }

        public File saveFile(Call call, Response response) {
            InputStream inputStream = null;
            // Reads in 8 KiB chunks, and each chunk written also posts a progress update.
            byte[] buf = new byte[8192];
            int len = 0;
            FileOutputStream fileOutputStream = null;
            try {
                inputStream = response.body().byteStream();
                final long total = response.body().contentLength();
                long current = 0;

                File dir = new File(dirPath);
                if (!dir.exists()) {
                    // mkdirs also creates missing parent directories. If creation fails, the error
                    // shows up as an exception from FileOutputStream and is handled by the catch
                    // below.
                    dir.mkdirs();
                }

                File file = new File(dir, fileName);
                fileOutputStream = new FileOutputStream(file);
                while ((len = inputStream.read(buf)) != -1) {
                    // sum and p_total are final copies, so each posted Runnable reports the byte
                    // count for its own chunk.
                    final long sum = current + len;
                    current = sum;
                    fileOutputStream.write(buf, 0, len);
                    final long p_total = total;
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // Percent runs from 0 to 100 here; for example, 8192 of 16384 bytes
                            // gives 50.
                            onProgress(sum * 100f / p_total, p_total);
                        }
                    });
                }
                fileOutputStream.flush();
                return file;
            } catch (Exception e) {
                // Any failure removes the partial file before the RuntimeException reaches
                // postResponse and onFailure.
                new File(dirPath, fileName).delete();
                throw new RuntimeException(e);
            } finally {
                // Close errors are swallowed so they cannot replace the return value or the
                // original exception.
                try {
                    response.body().close();
                    if (inputStream != null) {
                        inputStream.close();
                    }
                } catch (IOException e) {
                }
                try {
                    if (fileOutputStream != null) {
                        fileOutputStream.close();
                    }
                } catch (IOException e) {

                }
            }
        }
    }

    public abstract static class StringCallback extends ResultCallback<String> {
        @Override
        public String parseResponse(Call call, Response response) {
            return parseString(call, response);
        }

        public String parseString(Call call, Response response) {
            String string = "";
            try {
                // string() reads the whole body into memory. Its IOException is rethrown unchecked
                // so postResponse reports it through onFailure.
                string = response.body().string();
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
            return string;
        }
    }


    /**
     * 直接返回原始响应的callback
     */
    public abstract static class RawCallback extends ResultCallback<Response> {
        @Override
        public Response parseResponse(Call call, Response response) {
            return parseRaw(call, response);
        }

        public Response parseRaw(Call call, Response response) {
            // Nothing here reads or closes the body; the Response goes to onSuccess on the main
            // thread as it arrived.
            return response;
        }
    }
}

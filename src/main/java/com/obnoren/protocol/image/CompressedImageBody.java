/*
 * Sends an image file as an HTTP request body after shrinking, rotating and re-encoding it. The
 * first call to contentLength or writeTo runs compress, which decodes the file at a reduced sample
 * size, rotates it by its EXIF orientation, and encodes it as PNG or JPEG at quality 100. The
 * bytes then go through Base64Encoder.encode, and the resulting string is wrapped in a delegate
 * RequestBody that answers both calls. The compressed flag makes this work happen once per
 * instance, so contentLength and writeTo see the same bytes.
 */
package com.obnoren.protocol.image;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.webkit.MimeTypeMap;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import okio.BufferedSink;

public class CompressedImageBody extends RequestBody {
    public static final MediaType PNG_TYPE;
    public static final MediaType JPEG_TYPE;

    static {
        // Both types come from the platform MimeTypeMap. isImageType compares against them with
        // equals, but compress tells them apart by reference.
        PNG_TYPE = MediaType.parse(MimeTypeMap.getSingleton().
                getMimeTypeFromExtension("png"));
        JPEG_TYPE = MediaType.parse(MimeTypeMap.getSingleton().
                getMimeTypeFromExtension("jpg"));
    }

    private RequestBody delegate;
    private final AtomicBoolean compressed = new AtomicBoolean(false);
    private MediaType contentType;
    private File file;

    public CompressedImageBody(MediaType contentType, File file) {
        this.contentType = contentType;
        this.file = file;
    }

    @Override
    public MediaType contentType() {
        return contentType;
    }

    private void compress() {
        // Runs at most once. If it fails partway, the flag stays set and delegate stays null, so
        // later calls throw an IOException.
        if (compressed.compareAndSet(false, true)) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(file.getAbsolutePath(), options);
            int height = options.outHeight;
            int width = options.outWidth;
            // outWidth and outHeight stay -1 when a bounds-only decode cannot read the file. The
            // EXIF width and length tags are then tried as a fallback, and an EXIF read error
            // keeps the -1 values.
            if (height == -1 || width == -1) {
                try {
                    ExifInterface exif = new ExifInterface(file.getAbsolutePath());
                    height = exif.getAttributeInt(ExifInterface.TAG_IMAGE_LENGTH,
                            ExifInterface.ORIENTATION_NORMAL);
                    width = exif.getAttributeInt(ExifInterface.TAG_IMAGE_WIDTH,
                            ExifInterface.ORIENTATION_NORMAL);
                    options.outHeight = height;
                    options.outWidth = width;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            //只缩小图片
            options.inSampleSize = 1;
            int dh = 800;
            int dw = 480;
            // The smaller of the two ratios is used so that neither side drops much below the
            // 480x800 box. For example, a 3000x4000 image gives heightRatio round(5.0)=5 and
            // widthRatio round(6.25)=6, so inSampleSize is 5, which BitmapFactory lowers to a
            // power of two. An 801x100 image gives ratios 1 and 0, and BitmapFactory treats 0 as
            // 1.
            if (height > dh || width > dw) {
                int heightRatio = Math.round(height / (float) dh);
                int widthRatio = Math.round(width / (float) dw);
                options.inSampleSize = heightRatio < widthRatio ? heightRatio : widthRatio;
            }
            options.inJustDecodeBounds = false;
            Bitmap tmp = BitmapFactory.decodeFile(file.getAbsolutePath(), options);
            // A failed decode returns with delegate still null, so both public methods report an
            // IOException.
            if (tmp == null) return;
            int degree = 0;
            try {
                ExifInterface exif = new ExifInterface(file.getAbsolutePath());
                int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                        ExifInterface.ORIENTATION_NORMAL);
                if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
                    degree = 90;
                } else if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
                    degree = 180;
                } else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
                    degree = 270;
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            Matrix matrix = new Matrix();
            matrix.postRotate(degree);
            // When degree is 0 the matrix is the identity, so only the copy is made and nothing is
            // rotated.
            Bitmap rotatedBitmap = Bitmap.createBitmap(tmp, 0, 0,
                    tmp.getWidth(), tmp.getHeight(), matrix, true);
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            // A PNG file is re-encoded as PNG only when contentType is the PNG_TYPE instance
            // itself. Any other instance selects JPEG, and quality 100 means no extra lossy
            // reduction is asked for.
            rotatedBitmap.compress(contentType == PNG_TYPE ? Bitmap.CompressFormat.PNG :
                    Bitmap.CompressFormat.JPEG, 100, stream);
            byte[] bytes = stream.toByteArray();
            String content = Base64Encoder.encode(bytes);
            delegate = RequestBody.create(contentType(), content);
            rotatedBitmap.recycle();
        }
    }

    @Override
    public long contentLength() throws IOException {
        compress();
        // Both this method and writeTo need the compress call and the null check first, because
        // delegate exists only after a successful compress.
        if (delegate == null) throw new IOException("Cannot decode image " + file);
        return delegate.contentLength();
    }

    @Override
    public void writeTo(BufferedSink sink) throws IOException {
        compress();
        if (delegate == null) throw new IOException("Cannot decode image " + file);
        delegate.writeTo(sink);
    }

    /**
     * The check uses equals, so a MediaType parsed separately with the same value also counts as
     * an image type.
     */
    public static boolean isImageType(MediaType type) {
        return PNG_TYPE.equals(type) || JPEG_TYPE.equals(type);
    }

    public static RequestBody create(final MediaType contentType, final File file) {
        if (file == null) throw new NullPointerException("content == null");
        return new CompressedImageBody(contentType, file);
    }
}

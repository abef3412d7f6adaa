/*
 * Writes a multipart/form-data body to a caller's stream. The setData overloads collect the
 * inputs: text fields go into a map, and bitmaps and files go into one list of MultipartItem
 * objects. Each item supplies its own part header and opens a fresh stream of its bytes.
 * writeMutilpartData writes the text parts, then each item's header and data, then the closing
 * boundary. getBoundaryStr gives the caller the raw boundary to put in the request's Content-Type
 * header, and it must match what the body uses.
 */
package com.lanrerio.android.dragonball.bean.net;

import android.graphics.Bitmap;
import android.text.TextUtils;

import com.lanrerio.android.dragonball.utils.LogUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class MultipartBitmapRequest {
    
    /**
     * Setting the same parameter name again overwrites the earlier value, because the map keeps
     * only the last one.
     */
    public void setData(String parameterName, String parameterValue) {
        if (null == textMap) {
            textMap = new HashMap<String, String>();
        }
        textMap.put(parameterName, parameterValue);
    }

    /**
     * Adds a bitmap part. The bitmap is held as is, and JPEG compression happens only when the
     * body is written.
     */
    public void setData(String parameterName, Bitmap uploadBitmap) {
        if (null == mutilpartBitmapList) {
            mutilpartBitmapList = new ArrayList<MultipartItem>();
        }
        MultipartBitmapItem multipartItem = new MultipartBitmapItem();
        multipartItem.uploadBitmap = uploadBitmap;
        multipartItem.paramterName = parameterName;
        // The filename sent is the parameter name plus .jpg. For example, the name avatar gives
        // avatar.jpg.
        multipartItem.fileName = parameterName + ".jpg";
        multipartItem.mimeType = "image/*";
        mutilpartBitmapList.add(multipartItem);
    }
    
    /**
     * Adds a file part whose filename is the file's own name. A null file throws
     * NullPointerException at getName before the item is added.
     */
    public void setData(String parameterName, File uploadFile) {
        if (null == mutilpartBitmapList) {
            mutilpartBitmapList = new ArrayList<MultipartItem>();
        }
        MultipartFileItem multipartItem = new MultipartFileItem();
        multipartItem.uploadFile = uploadFile;
        multipartItem.paramterName = parameterName;
        multipartItem.fileName = uploadFile.getName();
        mutilpartBitmapList.add(multipartItem);
    }
    
    private Map<String, String> textMap;
    /**
     * Holds bitmap and file parts together in the order setData added them. Parts that repeat a
     * name are kept as separate parts.
     */
    private List<MultipartItem> mutilpartBitmapList;
    private static final String TAG = "MultipartBitmapRequest";

    private static final String BOUNDARYSTR = "U3tY3oc19Lcq6TyEY2WtEsVeNK1TbOnYpN";
    /**
     * Each part opens with two dashes before the boundary string. The body ends with that same
     * line followed by two more dashes.
     */
    private static final String BOUNDARY = "--" + BOUNDARYSTR;
    private static final String BOUNDARY_END = BOUNDARY + "--";

    /**
     * Returns the boundary without its leading dashes, which is the form that the Content-Type
     * boundary parameter takes.
     */
    public String getBoundaryStr() {
        return MultipartBitmapRequest.BOUNDARYSTR;
    }

    /**
     * Wraps the caller's stream in a buffer and flushes it at the end without closing it, so the
     * caller keeps ownership of the connection. Exceptions are caught and printed here, not passed
     * back to the caller.
     */
    public void writeMutilpartData(OutputStream outputStream) {
        BufferedOutputStream bufferedOutputStream = null;
        try {

            bufferedOutputStream = new BufferedOutputStream(outputStream);
            if (null != textMap) {
                StringBuilder builder = new StringBuilder();
                // Each text part is a boundary line, a Content-Disposition header naming the
                // field, a blank line, then the value and CRLF. A HashMap does not keep insertion
                // order, so the fields may appear in any order.
                for (Iterator<Map.Entry<String, String>> iterator = textMap.entrySet().iterator(); iterator.hasNext();) {
                    Map.Entry<String, String> entry = iterator.next();
                    String parameter = entry.getKey();
                    String value = entry.getValue();
                    builder.append(MultipartBitmapRequest.BOUNDARY);
                    builder.append("\r\n");
                    builder.append("Content-Disposition: form-data; name=\"" + parameter + "\"");
                    builder.append("\r\n\r\n");
                    builder.append(value);
                    builder.append("\r\n");
                }
                String mParameterBody = builder.toString();
                // An empty map builds an empty string, so nothing is logged or written.
                if (!TextUtils.isEmpty(mParameterBody)) {
                    LogUtil.d(TAG, mParameterBody);
                    bufferedOutputStream.write(mParameterBody.getBytes("utf-8"));
                }
                // Items are written in list order, each wrapped in its own try, so one item's
                // failure does not stop the others.
                for (int i = 0; i < mutilpartBitmapList.size(); i++) {
                    BufferedInputStream bufferedInputStream = null;
                    try {
                        MultipartItem multipartItem = mutilpartBitmapList.get(i);
                        // Writes the header first, encoded as UTF-8, then the raw data.
                        // getUploadContent opens a new stream on each call, and the finally block
                        // below closes it.
                        bufferedOutputStream.write(multipartItem.getPartTextContent().getBytes("utf-8"));
                        bufferedInputStream = new BufferedInputStream(multipartItem.getUploadContent());
                        byte[] buffer = new byte[1024];
                        // Copies the data in 1024-byte chunks until read returns -1. Only size
                        // bytes of each chunk are written, because the last read is usually short.
                        int size = bufferedInputStream.read(buffer);
                        while (size != -1) {
                            bufferedOutputStream.write(buffer, 0, size);
                            size = bufferedInputStream.read(buffer);
                        }
                        // Terminates this part's data before the next boundary line or the closing
                        // boundary.
                        bufferedOutputStream.write("\r\n\r\n".getBytes("utf-8"));
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        if (bufferedInputStream != null) {
                            try {
                                bufferedInputStream.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
                // The closing boundary carries a trailing double dash and is followed by CRLF. The
                // flush then pushes everything buffered out to the caller's stream.
                bufferedOutputStream.write(MultipartBitmapRequest.BOUNDARY_END.getBytes("utf-8"));
                bufferedOutputStream.write("\r\n".getBytes("utf-8"));
                bufferedOutputStream.flush();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Part backed by an in-memory Bitmap. Its header includes a Content-Type line built from
     * mimeType.
     */
    public static class MultipartBitmapItem implements MultipartItem{
        public Bitmap uploadBitmap;
        public String paramterName;
        public String fileName;
        public String mimeType;

        @Override
        public InputStream getUploadContent() {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            // Compresses the bitmap to JPEG at quality 100 on every call. The whole encoded image
            // is held in a byte array while it is streamed out.
            uploadBitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos);
            InputStream inputStream = new ByteArrayInputStream(bos.toByteArray());
            return inputStream;
        }

        /**
         * Builds the part header: the boundary line, Content-Disposition with the name and
         * filename, Content-Type, and the blank line that separates headers from data.
         */
        @Override
        public String getPartTextContent() {
            String dispositionContent = "Content-Disposition: form-data; name=\"" + paramterName + "\"; filename=\""
                    + fileName + "\"";
            String contentType = "Content-Type: " + mimeType;
            StringBuilder builder = new StringBuilder();
            builder.append(MultipartBitmapRequest.BOUNDARY).append("\r\n").append(dispositionContent).append("\r\n")
                    .append(contentType).append("\r\n\r\n");
            return builder.toString();
        }
    }
    
    /**
     * Part backed by a file on disk. Its header has no Content-Type line, and mimeType is never
     * read.
     */
    public static class MultipartFileItem implements MultipartItem{
        public File uploadFile;
        public String paramterName;
        public String fileName;
        public String mimeType;
        @Override
        public String getPartTextContent() {
            String dispositionContent = "Content-Disposition: form-data; name=\"" + paramterName + "\"; filename=\"" + fileName + "\"";
            StringBuilder builder = new StringBuilder();
            builder.append(MultipartBitmapRequest.BOUNDARY).append("\r\n").append(dispositionContent).append("\r\n\r\n");
            return builder.toString();
        }
        @Override
        public InputStream getUploadContent() throws Exception {
            return new FileInputStream(uploadFile);
        }
    }
    
    /**
     * Contract for a binary part. getPartTextContent returns the boundary line and headers ending
     * in a blank line. getUploadContent returns a stream of the part's data that the caller
     * closes.
     */
    public interface MultipartItem{
        public InputStream getUploadContent() throws Exception;
        public String getPartTextContent();
    }
    
}

/*
 * Represents one image in a bookmark, either wrapping an existing Drawing or standing for a new
 * image. Replacement bytes come from any setImage overload or from Base64, and once set they take
 * precedence over the drawing. isUpdateImage reports that a replacement is waiting, which
 * WordDocumentExt checks on save. Width and height are only stored here.
 */
package com.alvemex.pageofficeext.word;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.apache.commons.codec.binary.Base64;
import org.docx4j.wml.Drawing;

/**
 * ImageExt图片对象类，用来提供图片的相关属性，以及修改图片。
 */
public class ImageExt {
    /**
     * Stays null until a setter stores replacement bytes; a non-null value marks the image as
     * changed.
     */
    private byte[] bytes;
    private Drawing drawing;
    private Docx4jBookmark docx4jBookmark;
    private float width;
    private float height;

    /**
     * 添加新的图片构造方法。
     */
    public ImageExt(Docx4jBookmark docx4jBookmark) {
        this.docx4jBookmark = docx4jBookmark;
    }

    /**
     * 已存在图片时的图片构造方法。
     */
    public ImageExt(Drawing drawing, Docx4jBookmark docx4jBookmark) {
        this.drawing = drawing;
        this.docx4jBookmark = docx4jBookmark;
    }

    /**
     * 获取图片的字节数组。
     */
    public byte[] getBytes() {
        // Replacement bytes win: once bytes are set, the drawing is no longer read. With no bytes
        // and no drawing the result is null.
        if (bytes == null) {
            if (drawing == null) {
                return null;
            }
            // This read is not cached, so each call fetches the bytes from the drawing again.
            return Docx4jBookmarkImageUtil.getImageBytesFromDrawing(drawing, docx4jBookmark);
        } else {
            return bytes;
        }
    }

    /**
     * 获取图片的Base64字符串，与bytes对应。
     */
    public String getImageBase64() {
        byte[] imageBytes = getBytes();
        // When there are no bytes, the result is null rather than an encoding of an empty array.
        if (imageBytes == null) {
            return null;
        }
        return Base64.encodeBase64String(imageBytes);
    }


    /**
     * 修改图片对象的byte值。
     */
    public void setImage(byte[] bytes) {
        this.bytes = bytes;
    }


    public void setImage(InputStream inputStream) {
        try (ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream()) {
            // The stream is copied in 1024-byte chunks until read returns -1, which marks the end.
            byte[] buffer = new byte[1024];
            int length;
            while ((length = inputStream.read(buffer)) != -1) {
                byteArrayOutputStream.write(buffer, 0, length);
            }
            bytes = byteArrayOutputStream.toByteArray();
        } catch (IOException e) {
            throw new RuntimeException(e);
        } finally {
            // The stream passed in is closed here in every case, so the caller cannot reuse it.
            try {
                inputStream.close();
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }
    }


    public void setImage(String filePath) {
        try {
            // The whole file is read into memory, and any I/O error is rethrown unchecked.
            bytes = Files.readAllBytes(Paths.get(filePath));
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }


    /**
     * Base64字符串的方式修改Word文档中的图片。
     */
    public void setImageByBase64(String base64String) {
        bytes = Base64.decodeBase64(base64String);
    }


    public Docx4jBookmark getDocx4jBookmark() {
        return docx4jBookmark;
    }

    /**
     * 获取图片插入word 后的宽度。
     */
    public float getWidth() {
        return width;
    }

    /**
     * 获取图片插入word 后的高度。
     */
    public float getHeight() {
        return height;
    }

    public void setWidth(float width) {
        this.width = width;
    }

    public void setHeight(float height) {
        this.height = height;
    }

    /**
     * Becomes true once any setter stores bytes. Passing a null array to setImage makes it false
     * again.
     */
    public boolean isUpdateImage() {
        return bytes != null;
    }
}

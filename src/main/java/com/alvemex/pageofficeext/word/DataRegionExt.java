/*
 * Wraps one bookmark range as a named region and passes every name, text, image and availability
 * call straight to that bookmark or its helpers. getImageList returns the bookmark's own list, so
 * changes made to it change the bookmark. A new image is only added to that list and is written
 * into the document on save.
 */
package com.alvemex.pageofficeext.word;

import java.util.List;

public class DataRegionExt {
    private Docx4jBookmark docx4jBookmark;

    public DataRegionExt(Docx4jBookmark docx4jBookmark) {
        this.docx4jBookmark = docx4jBookmark;
    }

    public String getName() {
        return docx4jBookmark.getBookmarkStart().getName();
    }

    public String getText() {
        return Docx4jBookmarkTextUtil.getText(docx4jBookmark);
    }

    public void setText(String text) {
        Docx4jBookmarkTextUtil.setText(docx4jBookmark, text);
    }

    public List<ImageExt> getImageList(){
        return docx4jBookmark.getImageList();
    }
    public ImageExt createImage(){
        // 加入书签的图片列表，保存时才会写入文档。
        ImageExt imageExt = new ImageExt(docx4jBookmark);
        docx4jBookmark.getImageList().add(imageExt);
        return imageExt;
    }
    public void clearImage(){
        docx4jBookmark.clearImage();
    }
    public boolean isAvailable(){
        return docx4jBookmark.isAvailable();
    }
}

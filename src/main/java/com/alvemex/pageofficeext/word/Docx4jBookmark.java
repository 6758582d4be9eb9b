/*
 * Holds one bookmark range found in a document: its start and end markers, the package it belongs
 * to, the images inside it, and the runs it covers, grouped by paragraph. The finder fills in the
 * markers, the run map and the images during a traversal. The loader sets the package afterwards.
 * clearImage needs both steps done first, because it looks up image relationships through the
 * package and removes runs from their paragraphs.
 */
package com.alvemex.pageofficeext.word;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.xml.bind.JAXBElement;

import org.docx4j.openpackaging.packages.WordprocessingMLPackage;
import org.docx4j.openpackaging.parts.Part;
import org.docx4j.wml.CTBookmark;
import org.docx4j.wml.CTMarkupRange;
import org.docx4j.wml.Drawing;
import org.docx4j.wml.P;
import org.docx4j.wml.R;

class Docx4jBookmark {
    private WordprocessingMLPackage wordMLPackage;
    private CTBookmark bookmarkStart;
    private CTMarkupRange bookmarkEnd;
    private final List<ImageExt> imageList = new ArrayList<>();
    private WordFontExt wordFontExt;
    /**
     * Keyed by paragraph in first-seen order; each value lists that paragraph's runs inside the
     * range and may be empty.
     */
    private final Map<P, List<R>> contentMap = new LinkedHashMap<>();

    public CTBookmark getBookmarkStart() {
        return bookmarkStart;
    }

    public void setBookmarkStart(CTBookmark bookmarkStart) {
        this.bookmarkStart = bookmarkStart;
    }

    public CTMarkupRange getBookmarkEnd() {
        return bookmarkEnd;
    }

    public void setBookmarkEnd(CTMarkupRange bookmarkEnd) {
        this.bookmarkEnd = bookmarkEnd;
    }

    public Map<P, List<R>> getContentMap() {
        return contentMap;
    }

    public WordprocessingMLPackage getWordMLPackage() {
        return wordMLPackage;
    }

    public void setWordMLPackage(WordprocessingMLPackage wordMLPackage) {
        this.wordMLPackage = wordMLPackage;
    }

    public WordFontExt getWordFontExt() {
        return wordFontExt;
    }

    public void setWordFontExt(WordFontExt wordFontExt) {
        this.wordFontExt = wordFontExt;
    }

    public List<ImageExt> getImageList() {
        return imageList;
    }

    public void clearImage() {
        imageList.clear();
        // Every run in the range is removed, not only runs with drawings. For each drawing, the
        // image relationship is dropped from the header or footer part holding the bookmark, or
        // else from the main part.
        contentMap.forEach((p, rList) -> {
            final Iterator<R> iterator = rList.iterator();
            while (iterator.hasNext()) {
                R r = iterator.next();
                final List<Drawing> drawingList = r.getContent().stream().filter(obj -> obj instanceof JAXBElement).map(obj -> (JAXBElement<?>) obj).filter(jaxbElement -> jaxbElement.getValue() instanceof Drawing).map(jaxbElement -> (Drawing) jaxbElement.getValue()).collect(Collectors.toList());
                drawingList.forEach(drawing -> {
                    final Part headerFooterPart = Docx4jHeaderFooterUtil.getHeaderFooterPart(wordMLPackage, bookmarkStart);
                    if (headerFooterPart != null) {
                        //先获取 bookmark 对应的 headerFooterPart,如果是在页眉页脚中
                        Docx4jBookmarkImageUtil.removeImageByDrawing(drawing, headerFooterPart);
                    } else {
                        //如果 不是在 页眉页脚 中，就以 mainPart为准。
                        Docx4jBookmarkImageUtil.removeImageByDrawing(drawing, wordMLPackage);
                    }
                });
                p.getContent().remove(r);
                // Removing through the iterator keeps the run list in step with the paragraph
                // during the loop.
                iterator.remove();
            }
        });
    }

    public boolean isAvailable() {
        return bookmarkStart != null && bookmarkEnd != null && bookmarkStart.getId().equals(bookmarkEnd.getId());
    }
}

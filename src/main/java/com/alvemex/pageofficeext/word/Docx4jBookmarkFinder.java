/*
 * Collects bookmark ranges while the docx4j traversal visits the elements of a part. A start
 * marker opens a range unless its name begins with an underscore or it equals a start already
 * recorded. The next markup range element seen while the range is open closes it. In between, runs
 * are grouped by their paragraph and drawings become images of the open bookmark. Ranges never
 * nest, and one finder may walk several parts, adding to a single list.
 */
package com.alvemex.pageofficeext.word;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.docx4j.TraversalUtil;
import org.docx4j.wml.CTBookmark;
import org.docx4j.wml.CTMarkupRange;
import org.docx4j.wml.Drawing;
import org.docx4j.wml.P;
import org.docx4j.wml.R;
import org.jvnet.jaxb2_commons.ppp.Child;

public class Docx4jBookmarkFinder extends TraversalUtil.CallbackImpl {
    private List<Docx4jBookmark> docx4jBookmarkList = new ArrayList<>();
    private boolean isBookMarkRange = false;

    @Override
    public List<Object> apply(Object o) {
        // While a range is open, each visited run is filed under the paragraph holding it in the
        // last recorded bookmark. A paragraph gets an empty entry so the map keeps document order.
        if (isBookMarkRange) {
            Docx4jBookmark docx4jBookmark = docx4jBookmarkList.get(docx4jBookmarkList.size() - 1);
            final Map<P, List<R>> contentMap = docx4jBookmark.getContentMap();
            if (o instanceof R) {
                R r = (R) o;
                // 超链接、内容控件中的 Run，向上找到所在的段落
                Object parent = r.getParent();
                // Precondition: each run has a paragraph ancestor reachable through Child parents.
                while (!(parent instanceof P)) {
                    parent = ((Child) parent).getParent();
                }
                if (contentMap.containsKey(parent)) {
                    contentMap.get(parent).add(r);
                } else {
                    final List<R> rList = new ArrayList<>();
                    rList.add(r);
                    contentMap.put((P) parent, rList);
                }
            } else if (o instanceof P) {
                P p = (P) o;
                if (!contentMap.containsKey(p)) {
                    contentMap.put(p, new ArrayList<>());
                }
            }
            // Checked apart from the run and paragraph cases, so a drawing is recorded whenever
            // the traversal visits it inside an open range.
            if (o instanceof Drawing) {
                docx4jBookmark.getImageList().add(new ImageExt((Drawing) o, docx4jBookmark));
            }
        }
        if (o instanceof CTBookmark && !isBookMarkRange) {
            final CTBookmark bookmark = (CTBookmark) o;
            //如果bookmark 是隐藏， 就 跳过
            if (isHiddenBookmark(bookmark)) return null;
            // Skips a start equal to one already recorded, so walking the same content twice adds
            // no duplicate.
            if (containsCTBookmark(bookmark)) return null;
            isBookMarkRange = true;
            final Docx4jBookmark docx4jBookmark = new Docx4jBookmark();
            docx4jBookmark.setBookmarkStart(bookmark);
            final Map<P, List<R>> contentMap = docx4jBookmark.getContentMap();
            // Seeds the map with the paragraph holding the start, so that paragraph comes first
            // even before any of its runs is seen.
            if (bookmark.getParent() instanceof P && !contentMap.containsKey(bookmark.getParent())) {
                contentMap.put((P) bookmark.getParent(), new ArrayList<>());
            }
            docx4jBookmarkList.add(docx4jBookmark);
        } else if (o instanceof CTMarkupRange && isBookMarkRange) {
            // The end is not matched by id here; isAvailable compares the ids later.
            isBookMarkRange = false;
            CTMarkupRange bookmarkEnd = (CTMarkupRange) o;
            Docx4jBookmark docx4jBookmark = docx4jBookmarkList.get(docx4jBookmarkList.size() - 1);
            docx4jBookmark.setBookmarkEnd(bookmarkEnd);
        }
        return null;
    }

    private boolean isHiddenBookmark(CTBookmark bookmark) {
        final String bookmarkName = bookmark.getName();
        // A name such as "_x" counts as hidden; a null name does not.
        if (bookmarkName != null && bookmarkName.startsWith("_")) {
            return true;
        }
        return false;
    }

    private boolean containsCTBookmark(CTBookmark bookmark) {
        for (Docx4jBookmark docx4jBookmark : docx4jBookmarkList) {
            if (docx4jBookmark.getBookmarkStart().equals(bookmark)) return true;
        }
        return false;
    }

    public List<Docx4jBookmark> getDocx4jBookmarkList() {
        return docx4jBookmarkList;
    }
}

package com.alvemex.pageofficeext.word;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.xml.bind.JAXBElement;

import org.docx4j.jaxb.Context;
import org.docx4j.wml.Body;
import org.docx4j.wml.CTBookmark;
import org.docx4j.wml.CTMarkupRange;
import org.docx4j.wml.ContentAccessor;
import org.docx4j.wml.Ftr;
import org.docx4j.wml.Hdr;
import org.docx4j.wml.P;
import org.docx4j.wml.R;
import org.docx4j.wml.Text;

/**
 * 该工具类通过书签获取书签内容文本，并设置书签的文本内容。
 */
class Docx4jBookmarkTextUtil {


    /**
     * 获取书签的文本内容。
     */
    public static String getText(Docx4jBookmark docx4jBookmark) {
        Map<P, List<R>> contentMap = docx4jBookmark.getContentMap();
        StringBuilder stringBuilder = new StringBuilder();
        // The finder puts the paragraph holding the bookmark start first. When the start sits
        // between paragraphs, the first paragraph after it takes that place.
        P firstParagraph = contentMap.keySet().stream().findFirst().orElse(null);
        contentMap.forEach((p, rList) -> {
            // A newline goes before each paragraph except the first, so paragraphs "ab" and "cd"
            // read as "ab\ncd".
            if (firstParagraph != p) {
                stringBuilder.append("\n");
            }
            // Only Text nodes wrapped in JAXBElement count. Tabs, breaks and drawings in a run add
            // nothing.
            String rString = rList.stream()
                    .map(r -> r.getContent().stream()
                            .filter(JAXBElement.class::isInstance).map(JAXBElement.class::cast)
                            .map(JAXBElement::getValue)
                            .filter(Text.class::isInstance).map(Text.class::cast)
                            .map(Text::getValue)
                            .collect(Collectors.joining()))
                    .collect(Collectors.joining());
            stringBuilder.append(rString);
        });
        return stringBuilder.toString();
    }


    /**
     * Replaces the bookmark text with newContent, writing it into the first existing run when
     * there is one.
     */
    public static void setText(Docx4jBookmark docx4jBookmark, String newContent) {
        CTBookmark bookmark = docx4jBookmark.getBookmarkStart();

        // Merging first leaves every run in the first map entry, so only that entry is edited
        // below.
        mergeOneParagraph(docx4jBookmark);

        Iterator<Map.Entry<P, List<R>>> iterator = docx4jBookmark.getContentMap().entrySet().iterator();
        // An empty content map leaves the document unchanged.
        if (iterator.hasNext()) {
            Map.Entry<P, List<R>> entry = iterator.next();

            final P p = entry.getKey();
            List<R> rList = entry.getValue();
            if (rList.isEmpty()) {
                R run = Context.getWmlObjectFactory().createR();
                Text t = Context.getWmlObjectFactory().createText();
                run.getContent().add(Context.getWmlObjectFactory().createRT(t));
                t.setValue(newContent);
                // The new run goes straight after the bookmark start, inside the bookmark range,
                // and is kept in the run list so later reads and writes see it.
                int bookmarkIndexStart = p.getContent().indexOf(bookmark);
                p.getContent().add(bookmarkIndexStart + 1, run);
                rList.add(run);
            } else {
                for (int i = 0; i < rList.size(); i++) {
                    R r = rList.get(i);
                    if (i == 0) {
                        // 第一个 Run 中没有文本（只有制表符、换行或图片）时，给它加一个文本
                        r.getContent()
                                .stream().filter(obj -> obj instanceof JAXBElement)
                                .map(obj -> (JAXBElement<?>) obj)
                                .filter(jaxbElement -> jaxbElement.getValue() instanceof Text)
                                .map(jaxbElement -> (Text) jaxbElement.getValue())
                                .findFirst()
                                .orElseGet(() -> {
                                    Text t = Context.getWmlObjectFactory().createText();
                                    r.getContent().add(Context.getWmlObjectFactory().createRT(t));
                                    return t;
                                })
                                .setValue(newContent);
                    } else {
                        // Later runs are emptied rather than removed, so rList keeps its size
                        // while the loop indexes through it.
                        r.getContent().clear();
                    }
                }
            }

        }
    }


    /**
     * 书签跨段落情况下，为达成仅在一个段落内维护word文档的目的，通过下述逻辑合并段落。
     */
    private static void mergeOneParagraph(Docx4jBookmark docx4jBookmark) {
        CTMarkupRange bookmarkEnd = docx4jBookmark.getBookmarkEnd();
        Map<P, List<R>> contentMap = docx4jBookmark.getContentMap();

        // 仅处理书签起始标记位于段落中的情况
        if (!(docx4jBookmark.getBookmarkStart().getParent() instanceof P)) {
            return;
        }

        Iterator<Map.Entry<P, List<R>>> iterator = docx4jBookmark.getContentMap().entrySet().iterator();
        if (iterator.hasNext()) {
            Map.Entry<P, List<R>> entry = iterator.next();

            P firstParagraph = entry.getKey();
            List<R> firstRList = entry.getValue();

            // Runs of later paragraphs are moved into the first paragraph and appended to the
            // first entry's list. Those paragraphs are then dropped when their parent is a Body,
            // Hdr or Ftr, and kept under any other parent.
            contentMap.forEach((p, rList) -> {
                if (firstParagraph != p) {
                    // 跨段落，则合并所有段落。
                    firstRList.addAll(rList);
                    p.getContent().removeAll(rList);
                    firstParagraph.getContent().addAll(rList);
                    if (p.getParent() instanceof Body) {
                        Body body = (Body) p.getParent();
                        body.getContent().remove(p);
                    }
                    if (p.getParent() instanceof Hdr) {
                        Hdr hdr = (Hdr) p.getParent();
                        hdr.getContent().remove(p);
                    }
                    if (p.getParent() instanceof Ftr) {
                        Ftr ftr = (Ftr) p.getParent();
                        ftr.getContent().remove(p);
                    }
                }
            });
            // 合并后只留第一个段落
            contentMap.keySet().removeIf(p -> p != firstParagraph);
            // When the end marker lay outside the first paragraph, it is moved there so start and
            // end share one paragraph.
            if (!firstParagraph.getContent().contains(bookmarkEnd)) {
                if (bookmarkEnd.getParent() instanceof ContentAccessor) {
                    ((ContentAccessor) bookmarkEnd.getParent()).getContent().remove(bookmarkEnd);
                }
                firstParagraph.getContent().add(bookmarkEnd);
            }
        }
    }
}

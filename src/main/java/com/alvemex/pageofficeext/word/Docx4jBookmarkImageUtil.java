package com.alvemex.pageofficeext.word;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.JAXBException;

import org.apache.xmlgraphics.image.loader.ImageInfo;
import org.apache.xmlgraphics.image.loader.ImageSize;
import org.docx4j.UnitsOfMeasurement;
import org.docx4j.XmlUtils;
import org.docx4j.dml.GraphicData;
import org.docx4j.dml.wordprocessingDrawing.Anchor;
import org.docx4j.dml.wordprocessingDrawing.Inline;
import org.docx4j.jaxb.Context;
import org.docx4j.openpackaging.packages.WordprocessingMLPackage;
import org.docx4j.openpackaging.parts.Part;
import org.docx4j.openpackaging.parts.WordprocessingML.BinaryPartAbstractImage;
import org.docx4j.openpackaging.parts.relationships.RelationshipsPart;
import org.docx4j.relationships.Relationship;
import org.docx4j.wml.Body;
import org.docx4j.wml.CTBookmark;
import org.docx4j.wml.CTMarkupRange;
import org.docx4j.wml.ContentAccessor;
import org.docx4j.wml.Drawing;
import org.docx4j.wml.Ftr;
import org.docx4j.wml.Hdr;
import org.docx4j.wml.ObjectFactory;
import org.docx4j.wml.P;
import org.docx4j.wml.R;

/**
 * 操作 bookmark中的  img 对象。
 * 设置img对象、删除Img对象、合并书签段落 等功能。
 */
class Docx4jBookmarkImageUtil {
    /**
     * Removes only the relationship entry from the main document part. The drawing itself stays in
     * its run.
     */
    public static void removeImageByDrawing(Drawing drawing, WordprocessingMLPackage wordMLPackage) {
        String imageRelId = getImageRelId(drawing);
        RelationshipsPart relationshipsPart = wordMLPackage.getMainDocumentPart().getRelationshipsPart(false);
        Relationship rel = relationshipsPart.getRelationshipByID(imageRelId);
        relationshipsPart.removeRelationship(rel);
    }

    /**
     * Same as above, but the relationship is looked up in the header or footer part, because embed
     * ids are resolved per part.
     */
    public static void removeImageByDrawing(Drawing drawing, Part headerFooterPart) {
        String imageRelId = getImageRelId(drawing);
        RelationshipsPart relationshipsPart = headerFooterPart.getRelationshipsPart(false);
        Relationship rel = relationshipsPart.getRelationshipByID(imageRelId);
        relationshipsPart.removeRelationship(rel);
    }

    /**
     * Reads the picture's embed relationship id. Only the first anchor or inline of the drawing is
     * used, and the first child of its graphic data must be a picture.
     */
    private static String getImageRelId(Drawing drawing) {
        final Object anchorOrInline = drawing.getAnchorOrInline().get(0);
        GraphicData graphicdata;
        org.docx4j.dml.Graphic graphic = null;
        if (anchorOrInline instanceof Inline) {
            Inline inline = (Inline) anchorOrInline;
            if (inline.getGraphic() != null && inline.getGraphic().getGraphicData() != null) {
                graphic = inline.getGraphic();
            }
        }
        if (anchorOrInline instanceof Anchor) {
            Anchor anchor = (Anchor) anchorOrInline;
            if (anchor.getGraphic() != null && anchor.getGraphic().getGraphicData() != null) {
                graphic = anchor.getGraphic();
            }
        }
        // Precondition: the first element is an inline or an anchor with graphic data. Otherwise
        // graphic is still null at this point.
        graphicdata = graphic.getGraphicData();
        org.docx4j.dml.picture.Pic pic = (org.docx4j.dml.picture.Pic) XmlUtils.unwrap(graphicdata.getAny().get(0));
        return pic.getBlipFill().getBlip().getEmbed();
    }

    public static byte[] getImageBytesFromDrawing(Drawing drawing, Docx4jBookmark docx4jBookmark) {
        String imageRelId = getImageRelId(drawing);
        // The id is resolved against the relationships of the part holding the bookmark: the
        // header or footer part when there is one, otherwise the main document part.
        final WordprocessingMLPackage wordMLPackage = docx4jBookmark.getWordMLPackage();
        Part part = Docx4jHeaderFooterUtil.getHeaderFooterPart(wordMLPackage, docx4jBookmark.getBookmarkStart());
        BinaryPartAbstractImage imagePart = (BinaryPartAbstractImage) (part != null ? part : wordMLPackage.getMainDocumentPart())
                .getRelationshipsPart()
                .getPart(imageRelId);
        return imagePart.getBytes();
    }

    /**
     * 把Inline 转换为 Anchor。 沿用已有 Anchor 的位置和换行布局。
     *
     * @param inline         Inline 对象
     * @param existingAnchor 已经存在的 图片对象 - Anchor 类型
     * @return Anchor 对象
     */
    private static Anchor createImageAnchor(final Inline inline, final Anchor existingAnchor) {
        // Marshals the inline under the element name "anchor" and reads it back as an Anchor.
        // Extent, graphic and doc properties carry over, and position and wrapping are copied from
        // the existing anchor below.
        String anchorXml = XmlUtils.marshaltoString(inline,
                true,
                false,
                Context.jc,
                "http://schemas.openxmlformats.org/wordprocessingml/2006/main",
                "anchor",
                Inline.class);
        Anchor anchor;
        try {
            anchor = (Anchor) XmlUtils.unmarshalString(anchorXml, Context.jc, Anchor.class);
        } catch (JAXBException e) {
            throw new RuntimeException(e);
        }
        anchor.setSimplePos(existingAnchor.getSimplePos());
        // With simplePos set to false, positionH and positionV govern placement rather than the
        // simplePos coordinates.
        anchor.setSimplePosAttr(false);
        anchor.setPositionH(existingAnchor.getPositionH());
        anchor.setPositionV(existingAnchor.getPositionV());
        anchor.setWrapSquare(existingAnchor.getWrapSquare());
        anchor.setWrapNone(existingAnchor.getWrapNone());
        anchor.setWrapTight(existingAnchor.getWrapTight());
        anchor.setWrapThrough(existingAnchor.getWrapThrough());
        anchor.setWrapTopAndBottom(existingAnchor.getWrapTopAndBottom());
        return anchor;
    }

    /**
     * 把书签的内容合并
     * 如果当前书签中包括了多个段落的话，合并在一起，并且移除其它段落，保留一个段落。
     *
     * @param docx4jBookmark 书签 对象
     */
    private static void mergeOneParagraph(Docx4jBookmark docx4jBookmark) {
        final CTMarkupRange bookmarkEnd = docx4jBookmark.getBookmarkEnd();
        final Map<P, List<R>> contentMap = docx4jBookmark.getContentMap();
        final Object parent = docx4jBookmark.getBookmarkStart().getParent();
        // Runs only when the bookmark start sits directly in a paragraph. The finder puts that
        // paragraph first in the map, so it becomes the one that is kept. Runs from later
        // paragraphs are moved into it and appended to its run list, and those paragraphs are
        // removed from a body, header or footer.
        if (parent instanceof P) {
            //取出第一个数据，然后把其它的段落 都移动到第一个段落内
            final Iterator<Map.Entry<P, List<R>>> iterator = docx4jBookmark.getContentMap().entrySet().iterator();
            if (iterator.hasNext()) {
                final Map.Entry<P, List<R>> entry = iterator.next();
                P firstParagraph = entry.getKey();
                List<R> firstRList = entry.getValue();
                contentMap.forEach((p, rList) -> {
                    if (firstParagraph != p) {
                        firstRList.addAll(rList);
                        p.getContent().removeAll(rList);
                        firstParagraph.getContent().addAll(rList);
                        //从段落的 父元素 中 移除当前段落。
                        if (p.getParent() instanceof Body) {
                            final Body body = (Body) p.getParent();
                            body.getContent().remove(p);
                        }
                        if (p.getParent() instanceof Hdr) {
                            final Hdr hdr = (Hdr) p.getParent();
                            hdr.getContent().remove(p);
                        }
                        if (p.getParent() instanceof Ftr) {
                            final Ftr ftr = (Ftr) p.getParent();
                            ftr.getContent().remove(p);
                        }
                    }
                });
                // 合并后只留第一个段落
                contentMap.keySet().removeIf(p -> p != firstParagraph);
                // Moves the end marker into the kept paragraph so the range closes there.
                if (!firstParagraph.getContent().contains(bookmarkEnd)) {
                    if (bookmarkEnd.getParent() instanceof ContentAccessor) {
                        ((ContentAccessor) bookmarkEnd.getParent()).getContent().remove(bookmarkEnd);
                    }
                    firstParagraph.getContent().add(bookmarkEnd);
                }
            }
        }
    }

    /**
     * 设置bookmark 范围内的第num张图片
     * @param num                 顺数第num张图片
     * @param imageExt            图片对象
     */
    public static void setImage(int num, ImageExt imageExt) {
        setImage(num, imageExt.getBytes(), imageExt.getWidth(), imageExt.getHeight(), imageExt.getDocx4jBookmark());
    }
    /**
     * 设置bookmark 范围内的第num张图片
     *
     * @param imageIndex      图片顺序：顺数第num张图片
     * @param imageBytes      图片的内容
     * @param cx              宽度
     * @param cy              高度
     * @param docx4jBookmark  当前图片所在的书签
     */
    private static void setImage(int imageIndex, byte[] imageBytes, float cx, float cy, Docx4jBookmark docx4jBookmark) {
        // cx and cy are in points. A cx of zero means the image's own pixel size and DPI are used
        // instead.
        final WordprocessingMLPackage wordMLPackage = docx4jBookmark.getWordMLPackage();
        final CTBookmark bookmark = docx4jBookmark.getBookmarkStart();
        try {
            BinaryPartAbstractImage imagePart;
            // The image part must be created against the part holding the bookmark, because the
            // new embed id is resolved in that part's relationships.
            final Part headerFooterPart = Docx4jHeaderFooterUtil.getHeaderFooterPart(wordMLPackage, bookmark);
            if (headerFooterPart != null) {
                // Add the image into the relationships part of header or footer containing the bookmark
                imagePart = BinaryPartAbstractImage.createImagePart(wordMLPackage, headerFooterPart, imageBytes);
            } else {
                imagePart = BinaryPartAbstractImage.createImagePart(wordMLPackage, imageBytes);
            }
            //图片大小
            long cxEmu = UnitsOfMeasurement.twipToEMU(UnitsOfMeasurement.pointToTwip(cx));
            long cyEmu = UnitsOfMeasurement.twipToEMU(UnitsOfMeasurement.pointToTwip(cy));
            //如果没有传入图片的大小,就使用原始图片大小
            if (cxEmu == 0) {
                ImageInfo imageInfo = imagePart.getImageInfo();
                ImageSize size = imageInfo.getSize();
                cxEmu = Math.round((size.getWidthPx() * 914400L) / size.getDpiHorizontal());
                cyEmu = Math.round((size.getHeightPx() * 914400L) / size.getDpiVertical());
            }
            // 创建 Inline
            Inline inline = imagePart.createImageInline(null, null, wordMLPackage.getDrawingPropsIdTracker().generateId(), 1, cxEmu, cyEmu, false);

            //处理bookmark 在多个段落的情况下，把它 合并 到 一个段落
            mergeOneParagraph(docx4jBookmark);
            // After the merge, the first map entry is the paragraph the image goes into.
            final Iterator<Map.Entry<P, List<R>>> contentIterator = docx4jBookmark.getContentMap().entrySet().iterator();
            if (contentIterator.hasNext()) {
                final Map.Entry<P, List<R>> entry = contentIterator.next();
                final P p = entry.getKey();
                final List<R> rList = entry.getValue();
                // 去除不 包括 图片的 Run
                Iterator<R> rIterator = rList.iterator();
                while (rIterator.hasNext()) {
                    final R r = rIterator.next();
                    final List<Drawing> drawingList = r.getContent().stream().filter(
                            obj -> obj instanceof JAXBElement)
                            .map(obj -> (JAXBElement<?>) obj).
                            filter(jaxbElement -> jaxbElement.getValue() instanceof Drawing).
                            map(jaxbElement -> (Drawing) jaxbElement.getValue()).collect(Collectors.toList());
                    if (drawingList.isEmpty()) {
                        rIterator.remove();
                        p.getContent().remove(r);
                    }
                }
                // When there is no run at imageIndex, a new run is inserted after the last image
                // run of the bookmark, or after the bookmark start when there is none, and is
                // kept in the run list.
                if (rList.isEmpty() || rList.size() < imageIndex + 1) {
                    ObjectFactory factory = Context.getWmlObjectFactory();
                    R run = factory.createR();
                    Drawing drawing = factory.createDrawing();
                    drawing.getAnchorOrInline().add(inline);
                    run.getContent().add(drawing);
                    int index = p.getContent().indexOf(rList.isEmpty() ? bookmark : rList.get(rList.size() - 1));
                    p.getContent().add(index + 1, run);
                    rList.add(run);
                } else {
                    // Only the first drawing in the run is replaced. An inline is swapped for the
                    // new inline, and an anchor keeps its position and wrapping.
                    final R r = rList.get(imageIndex);
                    // 有三种情况 drawingList > 1 , drawingList = 1 , drawingList = 0. 所以进行了过滤。不用处理 为 0的 情况。
                    r.getContent().stream().filter(obj -> obj instanceof JAXBElement)
                            .map(obj -> (JAXBElement<?>) obj).
                            filter(jaxbElement -> jaxbElement.getValue() instanceof Drawing).
                            map(jaxbElement -> (Drawing) jaxbElement.getValue()).findFirst().ifPresent(drawing -> {
                                final List<Object> anchorOrInline = drawing.getAnchorOrInline();
                                final Object anchorOrInlineObject = drawing.getAnchorOrInline().get(0);
                                if (anchorOrInlineObject instanceof Inline) {
                                    anchorOrInline.clear();
                                    anchorOrInline.add(inline);
                                } else if (anchorOrInlineObject instanceof Anchor) {
                                    anchorOrInline.clear();
                                    Anchor existingAnchor = (Anchor) anchorOrInlineObject;
                                    anchorOrInline.add(createImageAnchor(inline, existingAnchor));
                                }
                            }
                    );
                }
            }
        } catch (Exception e) {
            // Any failure, including checked exceptions from image part creation, is rethrown
            // unchecked.
            throw new RuntimeException(e);
        }
    }
}

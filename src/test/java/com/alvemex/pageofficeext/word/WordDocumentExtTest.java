/*
 * Exercises WordDocumentExt against a .docx that createDocument builds with docx4j before each
 * test and saves to a fresh temporary folder. The fixture puts PO_ bookmarks in awkward places:
 * around a hyperlink, across two paragraphs, with nothing inside, with the start in an earlier
 * paragraph, around an anchored image, inside a hidden _Toc bookmark, wrapping another bookmark,
 * directly in the body, and in the default header. Each test opens regions by name and reads or
 * changes their text and images. Every test that changes content checks the result after saving
 * and reloading it, so the assertions see the written package.
 */
package com.alvemex.pageofficeext.word;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.math.BigInteger;
import java.nio.file.Files;
import java.util.List;

import javax.imageio.ImageIO;

import org.apache.commons.codec.binary.Base64;
import org.docx4j.XmlUtils;
import org.docx4j.dml.CTPoint2D;
import org.docx4j.dml.wordprocessingDrawing.Anchor;
import org.docx4j.dml.wordprocessingDrawing.CTPosH;
import org.docx4j.dml.wordprocessingDrawing.CTPosV;
import org.docx4j.dml.wordprocessingDrawing.CTWrapTopBottom;
import org.docx4j.dml.wordprocessingDrawing.Inline;
import org.docx4j.dml.wordprocessingDrawing.STRelFromH;
import org.docx4j.dml.wordprocessingDrawing.STRelFromV;
import org.docx4j.jaxb.Context;
import org.docx4j.openpackaging.packages.WordprocessingMLPackage;
import org.docx4j.openpackaging.parts.Part;
import org.docx4j.openpackaging.parts.WordprocessingML.BinaryPartAbstractImage;
import org.docx4j.openpackaging.parts.WordprocessingML.HeaderPart;
import org.docx4j.wml.CTBookmark;
import org.docx4j.wml.CTMarkupRange;
import org.docx4j.wml.Drawing;
import org.docx4j.wml.HdrFtrRef;
import org.docx4j.wml.HeaderReference;
import org.docx4j.wml.ObjectFactory;
import org.docx4j.wml.P;
import org.docx4j.wml.R;
import org.docx4j.wml.UnderlineEnumeration;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class WordDocumentExtTest {
    /**
     * docx4j's shared WordprocessingML object factory, used both to build fixture elements and to
     * wrap body-level bookmark markers in JAXBElements.
     */
    private static final ObjectFactory FACTORY = Context.getWmlObjectFactory();

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * 2x3 pixel image placed in every fixture image region; tests compare reloaded bytes against
     * it.
     */
    private byte[] png;
    /**
     * 2400x4 pixel replacement image, so its bytes differ from png and its natural size gives
     * easily checked EMU values.
     */
    private byte[] otherPng;
    /**
     * Path of sample.docx, recreated for every test by createDocument, so changes made in one test
     * never reach another.
     */
    private String path;

    @Before
    public void createDocument() throws Exception {
        png = png(2, 3);
        otherPng = png(2400, 4);
        WordprocessingMLPackage pkg = WordprocessingMLPackage.createPackage();
        List<Object> body = pkg.getMainDocumentPart().getContent();
        body.add(p("<w:r><w:t>前文</w:t></w:r>" + bookmark(1, "PO_title", "<w:hyperlink w:anchor=\"a\"><w:r><w:t>标题</w:t></w:r></w:hyperlink>")));
        body.add(p("<w:bookmarkStart w:id=\"2\" w:name=\"PO_multi\"/><w:r><w:t>ab</w:t></w:r>"));
        body.add(p("<w:r><w:t>cd</w:t></w:r><w:bookmarkEnd w:id=\"2\"/>"));
        body.add(p(bookmark(3, "PO_empty", "")));
        // 书签从前一个段落末尾开始，图片在第二个段落
        P imageParagraph = imageParagraph(pkg, null, 4, "PO_img");
        P startParagraph = p("");
        startParagraph.getContent().add(imageParagraph.getContent().remove(0));
        body.add(startParagraph);
        body.add(imageParagraph);
        body.add(anchor(imageParagraph(pkg, null, 11, "PO_anchor")));
        // A hidden _Toc bookmark wraps PO_toc so rejectsBadRegionNames can check that the outer
        // one is skipped while the inner one still opens.
        body.add(p(bookmark(5, "_Toc1", bookmark(12, "PO_toc", "<w:r><w:t>h</w:t></w:r>"))));
        // PO_outer wrapping PO_inner is the setup that rejectsBadRegionNames expects to raise a
        // bookmark error when opening outer.
        body.add(p(bookmark(6, "PO_outer", bookmark(7, "PO_inner", "<w:r><w:t>x</w:t></w:r>"))));
        // 书签起止标记直接位于正文中，第一个 Run 只有制表符
        CTBookmark blockStart = new CTBookmark();
        blockStart.setId(BigInteger.valueOf(13));
        blockStart.setName("PO_block");
        body.add(FACTORY.createBodyBookmarkStart(blockStart));
        body.add(p("<w:r><w:tab/></w:r><w:r><w:t>ef</w:t></w:r>"));
        CTMarkupRange blockEnd = new CTMarkupRange();
        blockEnd.setId(BigInteger.valueOf(13));
        body.add(FACTORY.createBodyBookmarkEnd(blockEnd));

        // The header part is built by hand, given an empty hdr element, and linked through a
        // relationship id plus a default header reference in the body's section properties;
        // without that reference the header is never used by the document.
        HeaderPart headerPart = new HeaderPart();
        headerPart.setJaxbElement(FACTORY.createHdr());
        HeaderReference reference = FACTORY.createHeaderReference();
        reference.setId(pkg.getMainDocumentPart().addTargetPart(headerPart).getId());
        reference.setType(HdrFtrRef.DEFAULT);
        // Relies on the package created by createPackage having a section properties element,
        // since getSectPr is used without a null check.
        pkg.getMainDocumentPart().getJaxbElement().getBody().getSectPr().getEGHdrFtrReferences().add(reference);
        headerPart.getContent().add(p(bookmark(8, "PO_head", "<w:r><w:t>页眉</w:t></w:r>")));
        // Passing the header part makes the image relationship live in the header, so
        // readsHeaderImage covers images resolved from a part other than the main document.
        headerPart.getContent().add(imageParagraph(pkg, headerPart, 9, "PO_headimg"));
        headerPart.getContent().add(p(bookmark(10, "PO_headempty", "")));

        path = folder.newFile("sample.docx").getPath();
        pkg.save(new File(path));
    }

    private static byte[] png(int width, int height) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", out);
        return out.toByteArray();
    }

    /**
     * Start and end markers share the id, which is what pairs them; inner is placed between them
     * unchanged, so an empty string yields an empty bookmark.
     */
    private static String bookmark(int id, String name, String inner) {
        return "<w:bookmarkStart w:id=\"" + id + "\" w:name=\"" + name + "\"/>" + inner + "<w:bookmarkEnd w:id=\"" + id + "\"/>";
    }

    private static P p(String content) throws Exception {
        // Declares the w namespace on the wrapper so fragments can use the w: prefix directly; a
        // fragment that is not well-formed makes unmarshalString throw.
        return (P) XmlUtils.unmarshalString("<w:p xmlns:w=\"http://schemas.openxmlformats.org/wordprocessingml/2006/main\">" + content + "</w:p>");
    }

    private P imageParagraph(WordprocessingMLPackage pkg, Part part, int id, String name) throws Exception {
        // With a source part the image relationship is added to that part; otherwise it goes to
        // the main document part.
        BinaryPartAbstractImage imagePart = part == null ? BinaryPartAbstractImage.createImagePart(pkg, png)
                : BinaryPartAbstractImage.createImagePart(pkg, part, png);
        // No filename hint or alt text, the id is reused for both drawing ids, and false embeds
        // the bytes instead of linking them.
        Inline inline = imagePart.createImageInline(null, null, id, id, false);
        Drawing drawing = FACTORY.createDrawing();
        drawing.getAnchorOrInline().add(inline);
        R run = FACTORY.createR();
        run.getContent().add(drawing);
        P p = p(bookmark(id, name, ""));
        // Index 1 is between bookmarkStart and bookmarkEnd, so the image run ends up inside the
        // bookmark.
        p.getContent().add(1, run);
        return p;
    }

    /**
     * 把段落中图片的 Inline 换成位置固定的 Anchor。
     */
    private static P anchor(P p) {
        // Index 1 is the image run added by imageParagraph; unwrap covers content that may be held
        // as a JAXBElement.
        Drawing drawing = (Drawing) XmlUtils.unwrap(((R) p.getContent().get(1)).getContent().get(0));
        Inline inline = (Inline) drawing.getAnchorOrInline().get(0);
        Anchor anchor = new Anchor();
        // Copies extent, docPr and graphic from the inline so the picture keeps its relationship
        // and size; the column offset of 12700 EMU and top-and-bottom wrap are asserted after
        // replacement in replacesImage.
        anchor.setSimplePos(new CTPoint2D());
        CTPosH positionH = new CTPosH();
        positionH.setRelativeFrom(STRelFromH.COLUMN);
        positionH.setPosOffset(12700);
        anchor.setPositionH(positionH);
        CTPosV positionV = new CTPosV();
        positionV.setRelativeFrom(STRelFromV.PARAGRAPH);
        positionV.setPosOffset(0);
        anchor.setPositionV(positionV);
        anchor.setExtent(inline.getExtent());
        anchor.setWrapTopAndBottom(new CTWrapTopBottom());
        anchor.setDocPr(inline.getDocPr());
        anchor.setGraphic(inline.getGraphic());
        drawing.getAnchorOrInline().set(0, anchor);
        return p;
    }

    private WordDocumentExt saveAndReload(WordDocumentExt document) throws Exception {
        // Every call writes the same result.docx, replacing any earlier one, and returns a new
        // instance so the assertions read what was written.
        String resultPath = new File(folder.getRoot(), "result.docx").getPath();
        document.save(resultPath);
        return new WordDocumentExt(resultPath);
    }

    @Test
    public void loadsFromPathAndStream() throws Exception {
        assertTrue(new WordDocumentExt(path).getDocumentText().contains("前文标题"));
        assertTrue(new WordDocumentExt(new FileInputStream(path)).getDocumentText().contains("前文标题"));
    }

    @Test
    public void readsDocumentText() {
        // One newline comes before each of the ten body paragraphs, the five empty ones included;
        // header text is absent and the tab run of the block paragraph adds nothing.
        assertEquals("\n前文标题\nab\ncd\n\n\n\n\nh\nx\nef", new WordDocumentExt(path).getDocumentText());
    }

    @Test
    public void readsRegionNameAndText() {
        WordDocumentExt document = new WordDocumentExt(path);
        // A name without the PO_ prefix gets it added, and the full name also works, as the next
        // line shows.
        assertEquals("PO_title", document.openDataRegionExt("title").getName());
        assertEquals("标题", document.openDataRegionExt("PO_title").getText());
        // A region spanning two paragraphs joins their texts with a newline.
        assertEquals("ab\ncd", document.openDataRegionExt("multi").getText());
        assertEquals("页眉", document.openDataRegionExt("head").getText());
        assertEquals("ef", document.openDataRegionExt("block").getText());
    }

    @Test
    public void setsRegionText() throws Exception {
        WordDocumentExt document = new WordDocumentExt(path);
        document.openDataRegionExt("title").setText("新标题");
        document.openDataRegionExt("multi").setText("合并");
        document.openDataRegionExt("empty").setText("填入");
        document.openDataRegionExt("head").setText("新页眉");
        document.openDataRegionExt("block").setText("块");
        document.openDataRegionExt("img").setText("图");
        assertEquals("合并", document.openDataRegionExt("multi").getText());
        assertEquals("填入", document.openDataRegionExt("empty").getText());
        WordDocumentExt saved = saveAndReload(document);
        assertEquals("新标题", saved.openDataRegionExt("title").getText());
        assertEquals("合并", saved.openDataRegionExt("multi").getText());
        assertEquals("填入", saved.openDataRegionExt("empty").getText());
        assertEquals("新页眉", saved.openDataRegionExt("head").getText());
        assertEquals("块", saved.openDataRegionExt("block").getText());
        // Compared with the original text, the two-paragraph multi region became one paragraph,
        // and the img region, which ran from an empty paragraph into the image paragraph, became a
        // single paragraph holding only 图.
        assertEquals("\n前文新标题\n合并\n填入\n图\n\nh\nx\n块", saved.getDocumentText());
    }

    @Test
    public void readsRegionImages() {
        List<ImageExt> images = new WordDocumentExt(path).openDataRegionExt("img").getImageList();
        assertEquals(1, images.size());
        assertArrayEquals(png, images.get(0).getBytes());
        assertEquals(Base64.encodeBase64String(png), images.get(0).getImageBase64());
    }

    @Test
    public void readsHeaderImage() {
        List<ImageExt> images = new WordDocumentExt(path).openDataRegionExt("headimg").getImageList();
        assertEquals(1, images.size());
        assertArrayEquals(png, images.get(0).getBytes());
    }

    @Test
    public void replacesImage() throws Exception {
        WordDocumentExt document = new WordDocumentExt(path);
        ImageExt image = document.openDataRegionExt("img").getImageList().get(0);
        File file = folder.newFile("other.png");
        Files.write(file.toPath(), otherPng);
        image.setImage(file.getPath());
        // Sizes in points: 72 * 12700 = 914400 EMU and 36 * 12700 = 457200 EMU, matching the cx
        // and cy asserted below.
        image.setWidth(72);
        image.setHeight(36);
        // The anchored image is replaced from a stream; the checks below require its position
        // offset and wrapping to survive.
        document.openDataRegionExt("anchor").getImageList().get(0).setImage(new ByteArrayInputStream(otherPng));
        WordDocumentExt saved = saveAndReload(document);
        assertArrayEquals(otherPng, saved.openDataRegionExt("img").getImageList().get(0).getBytes());
        assertArrayEquals(otherPng, saved.openDataRegionExt("anchor").getImageList().get(0).getBytes());
        String xml = XmlUtils.marshaltoString(saved.wordMLPackage.getMainDocumentPart().getJaxbElement());
        assertTrue(xml.contains("cx=\"914400\" cy=\"457200\""));
        assertTrue(xml.contains("<wp:posOffset>12700</wp:posOffset>"));
        assertTrue(xml.contains("<wp:wrapTopAndBottom/>"));
    }

    @Test
    public void createsImage() throws Exception {
        WordDocumentExt document = new WordDocumentExt(path);
        // This image gets no content; the check below expects the region's first image after
        // reload to be the Base64 one set on the next line.
        document.openDataRegionExt("empty").createImage();
        document.openDataRegionExt("empty").createImage().setImageByBase64(Base64.encodeBase64String(otherPng));
        document.openDataRegionExt("headempty").createImage().setImage(otherPng);
        WordDocumentExt saved = saveAndReload(document);
        assertArrayEquals(otherPng, saved.openDataRegionExt("empty").getImageList().get(0).getBytes());
        assertArrayEquals(otherPng, saved.openDataRegionExt("headempty").getImageList().get(0).getBytes());
        // 宽度为0时使用图片自身的大小：2400x4 像素，72 dpi
        assertTrue(XmlUtils.marshaltoString(saved.wordMLPackage.getMainDocumentPart().getJaxbElement())
                .contains("cx=\"30480000\" cy=\"50800\""));
    }

    @Test
    public void clearsImages() throws Exception {
        WordDocumentExt document = new WordDocumentExt(path);
        document.openDataRegionExt("img").clearImage();
        document.openDataRegionExt("headimg").clearImage();
        WordDocumentExt saved = saveAndReload(document);
        assertTrue(saved.openDataRegionExt("img").getImageList().isEmpty());
        assertTrue(saved.openDataRegionExt("headimg").getImageList().isEmpty());
    }

    @Test
    public void savesToStream() throws Exception {
        WordDocumentExt document = new WordDocumentExt(path);
        document.openDataRegionExt("title").setText("流");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        document.save(out);
        assertEquals("流", new WordDocumentExt(new ByteArrayInputStream(out.toByteArray())).openDataRegionExt("title").getText());
    }

    @Test
    public void rejectsBadRegionNames() {
        WordDocumentExt document = new WordDocumentExt(path);
        // An unknown name yields null rather than an exception.
        assertNull(document.openDataRegionExt("missing"));
        // 隐藏书签被跳过，其中的数据区域仍可用
        assertNull(document.openDataRegionExt("_Toc1"));
        assertEquals("h", document.openDataRegionExt("toc").getText());
        // Each pair holds a name and the expected message prefix; the a[end] case expects [END],
        // so the marker check does not depend on letter case.
        String[][] cases = {{"", "dataRegionName 参数不能为空。"}, {"[HOME]", "[HOME]是"}, {"a[end]", "[END]是"},
                {"outer", "PO_outer 书签设置错误"}};
        for (String[] c : cases) {
            try {
                document.openDataRegionExt(c[0]);
                // fail throws AssertionError, which the RuntimeException catch below does not
                // catch, so a call that does not throw fails the test.
                fail(c[0]);
            } catch (RuntimeException e) {
                assertTrue(e.getMessage(), e.getMessage().startsWith(c[1]));
            }
        }
    }

    @Test
    public void failsOnUnloadablePath() {
        String missing = new File(folder.getRoot(), "missing.docx").getPath();
        try {
            new WordDocumentExt(missing);
            fail();
        } catch (RuntimeException e) {
            // The whole message is compared, and it includes the exact path that was passed in.
            assertEquals("加载 " + missing + " 失败", e.getMessage());
        }
    }

    @Test
    public void mapsUnderline() {
        // The wavy Word underline constant maps to docx4j's WAVE value.
        assertEquals(UnderlineEnumeration.WAVE, WdUnderlineExt.wdUnderlineWavy.getValue());
    }
}

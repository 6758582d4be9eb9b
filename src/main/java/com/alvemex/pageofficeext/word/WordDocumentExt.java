/*
 * Loads a .docx into a docx4j package and opens its bookmarks as DataRegionExt objects for
 * editing. The name-to-region map is built on the first openDataRegionExt call and reused after
 * that. Edits change the package held in memory. Either save overload first writes back any
 * replaced images, then writes the package to a file or stream.
 */
package com.alvemex.pageofficeext.word;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;
import java.util.stream.Collectors;

import org.docx4j.openpackaging.exceptions.Docx4JException;
import org.docx4j.openpackaging.packages.WordprocessingMLPackage;

/**
 * WordDocument对象，给用户提供对Word文档的书签（包含图片），进行操作的对象，例如修改书签内容，修改图片.
 */
public class WordDocumentExt {
    /**
     * This field is public, so outside code may change the package directly.
     */
    public WordprocessingMLPackage wordMLPackage;
    private Map<String, DataRegionExt> dataRegionExtMap;

    /**
     * 通过word文档的路径加载。
     *
     * @param inputPath word文档路径
     */
    public WordDocumentExt(String inputPath) {
        try {
            wordMLPackage = WordprocessingMLPackage.load(new File(inputPath));
        } catch (Docx4JException e) {
            // Only the path goes into the message; the docx4j exception is not chained.
            throw new RuntimeException("加载 " + inputPath + " 失败");
        }
    }

    /**
     * 通过InputStream 文件流进行加载。
     *
     * @param inputStream 需要输入一个文件流，支持FileInputStream
     */
    public WordDocumentExt(InputStream inputStream) {
        try {
            wordMLPackage = WordprocessingMLPackage.load(inputStream);
        } catch (Docx4JException e) {
            throw new RuntimeException("加载 word文件流 失败");
        }
    }

    /**
     * 获取Word文档的全部文本内容。
     *
     * @return Word文档的文本内容。
     */
    public String getDocumentText() {
        Docx4jTextFinder docx4jTextFinder = new Docx4jTextFinder();
        // Only the main document part is walked, so text in headers and footers is not included.
        docx4jTextFinder.walkJAXBElements(wordMLPackage.getMainDocumentPart().getContent());
        return docx4jTextFinder.getText();
    }

    /**
     * 获取书签的DataRegionExt对象。
     *
     * @param dataRegionName 书签名称
     * @return DataRegionExt 对象，不存在为null
     */
    public DataRegionExt openDataRegionExt(String dataRegionName) {
        // Checks run in order: empty name, then the reserved words, compared in upper case so
        // "[home]" is rejected too.
        if (dataRegionName == null || dataRegionName.isEmpty()) {
            throw new RuntimeException("dataRegionName 参数不能为空。");
        } else if (dataRegionName.toUpperCase().contains("[HOME]")) {
            throw new RuntimeException("[HOME]是PageOffice定义的系统保留字，目前不支持名为[HOME]的数据区域对象。");
        } else if (dataRegionName.toUpperCase().contains("[END]")) {
            throw new RuntimeException("[END]是PageOffice定义的系统保留字，目前不支持名为[END]的数据区域对象。");
        }
        // The map is built once, on the first lookup.
        if (dataRegionExtMap == null) {
            initDataRegionExtMap();
        }
        // Both "Name" and "PO_Name" look up the key "PO_Name".
        if (!dataRegionName.startsWith("PO_")) {
            dataRegionName = "PO_" + dataRegionName;
        }
        // When no region has that name, the result is null.
        DataRegionExt dataRegionExt = dataRegionExtMap.get(dataRegionName);

        // A region that exists but is not available throws instead of being returned.
        if (dataRegionExt != null && !dataRegionExt.isAvailable()) {
            throw new RuntimeException(dataRegionName + " 书签设置错误，可能存在多个书签嵌套，或者两个书签相邻无任何分隔符，" +
                    "可在word文件中设置显示书签后检查书签范围，若未显示多个书签嵌套，则可能是存在隐藏书签，目录链接包含隐藏书签，可在书签范围外添加空行或空格后重试");
        }
        return dataRegionExt;
    }

    /**
     * 初始化 书签名称到DataRegion数据区域。
     */
    private void initDataRegionExtMap() {
        Map<String, Docx4jBookmark> docx4jBookmarkMap = Docx4jBookmarkLoadUtil.loadBookmark(wordMLPackage);
        // The keys come from a map, so toMap never meets a duplicate key.
        dataRegionExtMap = docx4jBookmarkMap.entrySet().stream().collect(Collectors.toMap(Map.Entry::getKey, e -> new DataRegionExt(e.getValue())));
    }

    /**
     * 刷新数据区域中被修改过的图片。
     */
    private void refreshDataRegionImage() {
        // If no region was ever opened, there are no images to write back.
        if (dataRegionExtMap == null) {
            return;
        }
        for (DataRegionExt dataRegionExt : dataRegionExtMap.values()) {
            if (dataRegionExt.getImageList() == null) {
                continue;
            }
            // The image's index in its region's list is passed along with the image.
            for (int i = 0; i < dataRegionExt.getImageList().size(); i++) {
                ImageExt imageExt = dataRegionExt.getImageList().get(i);

                if (imageExt.isUpdateImage()) {
                    Docx4jBookmarkImageUtil.setImage(i, imageExt);
                }
            }
        }
    }

    /**
     * 把对word文档编辑的内容，保存到另一个路径中，路径包含（文件全名），比如保存的路径为：D:\\Test\\myword.docx。
     *
     * @param resultPath 保存的路径
     */
    public void save(String resultPath) {
        try {
            // Images are written back before saving so that replaced bytes reach the saved
            // package.
            refreshDataRegionImage();
            wordMLPackage.save(new File(resultPath));
        } catch (Docx4JException e) {
            throw new RuntimeException("保存word文件到 " + resultPath + " 失败");
        }
    }

    /**
     * 把word文件保存到输出流中。
     *
     * @param outputStream 输出流
     */
    public void save(OutputStream outputStream) {
        try {
            refreshDataRegionImage();
            // This method does not close the stream.
            wordMLPackage.save(outputStream);
        } catch (Docx4JException e) {
            throw new RuntimeException("保存word文件到文件流失败");
        }
    }
}

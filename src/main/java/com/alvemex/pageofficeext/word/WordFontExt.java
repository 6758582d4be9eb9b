package com.alvemex.pageofficeext.word;

/**
 * 数据区域的字体对象。Docx4jBookmark 只保存它，目前没有代码读取或设置其中的属性。
 */
public class WordFontExt {
}

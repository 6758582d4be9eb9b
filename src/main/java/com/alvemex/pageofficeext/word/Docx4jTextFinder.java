/*
 * A traversal callback that gathers a document's plain text into one builder while docx4j walks
 * the tree. apply adds a newline for each paragraph and appends the value of each Text node.
 * getChildren prunes Fallback branches so that alternate content is read only once. Call getText
 * after the walk has finished.
 */
package com.alvemex.pageofficeext.word;

import java.util.List;

import org.docx4j.TraversalUtil;
import org.docx4j.mce.AlternateContent;
import org.docx4j.wml.P;
import org.docx4j.wml.Text;

/**
 * 该类是获取文档全局文本时的遍历回调重载实现类。
 */
public class Docx4jTextFinder extends TraversalUtil.CallbackImpl {
    private StringBuilder stringBuilder;

    public Docx4jTextFinder() {
        stringBuilder = new StringBuilder();
    }

    /**
     * 过滤文本内容的回调。比如跳过AlternateContent.Fallback防止出现内容重复
     *
     * @param o word的节点
     * @return 返回null 表示过滤此节点以及子节点，否则返回正常的子节点。
     */
    @Override
    public List<Object> getChildren(Object o) {
        // Returning null stops the walk from going into this node and everything under it.
        if (o instanceof AlternateContent.Fallback) {
            return null;
        }
        return super.getChildren(o);
    }

    @Override
    public List<Object> apply(Object o) {
        // A newline goes before each paragraph's text, so paragraphs "ab" and "cd" read as
        // "\nab\ncd".
        if (o instanceof P) {
            stringBuilder.append("\n");
        } else if (o instanceof Text) {
            stringBuilder.append(((Text) o).getValue());
        }
        return null;
    }

    public String getText() {
        return stringBuilder.toString();
    }
}

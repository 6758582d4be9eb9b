/*
 * Finds which header or footer part of a Word package contains a given object. getHeaderFooterPart
 * collects the first-page and default header and footer of each section, then asks containObject
 * about each part. containObject walks docx4j's child lists depth-first. Header parts are searched
 * before footer parts, and null comes back when no collected part contains the object.
 */
package com.alvemex.pageofficeext.word;

import java.util.HashSet;
import java.util.List;

import org.docx4j.TraversalUtil;
import org.docx4j.model.structure.HeaderFooterPolicy;
import org.docx4j.openpackaging.packages.WordprocessingMLPackage;
import org.docx4j.openpackaging.parts.Part;
import org.docx4j.openpackaging.parts.WordprocessingML.FooterPart;
import org.docx4j.openpackaging.parts.WordprocessingML.HeaderPart;

/**
 * 该工具类提供判断Word文档的页眉页脚是否包含指定对象。
 */
class Docx4jHeaderFooterUtil {

    /**
     * 获取包含对象的页眉或页脚。
     */
    public static Part getHeaderFooterPart(WordprocessingMLPackage wordMLPackage, Object target) {
        // Sets are used so that a part shared by several sections is searched only once.
        HashSet<HeaderPart> headerPartSet = new HashSet<>();
        HashSet<FooterPart> footerPartSet = new HashSet<>();
        wordMLPackage.getDocumentModel().getSections().forEach(sectionWrapper -> {
            HeaderFooterPolicy hfp = sectionWrapper.getHeaderFooterPolicy();
            headerPartSet.add(hfp.getFirstHeader());
            headerPartSet.add(hfp.getDefaultHeader());
            footerPartSet.add(hfp.getFirstFooter());
            footerPartSet.add(hfp.getDefaultFooter());
        });
        // Headers are checked first, so the first header that contains the target wins over any
        // footer.
        for (HeaderPart headerPart : headerPartSet) {
            if (containObject(headerPart, target)) {
                return headerPart;
            }
        }
        for (FooterPart footerPart : footerPartSet) {
            if (containObject(footerPart, target)) {
                return footerPart;
            }
        }
        return null;
    }

    /**
     * 递归方法判断parent的子孙标签是否包含target。
     */
    public static boolean containObject(Object parent, Object target) {
        // A null child list means this node has nothing below it, so that branch ends here.
        List<Object> childrenList = TraversalUtil.getChildrenImpl(parent);
        if (childrenList == null) {
            return false;
        }

        // The direct children are compared with List.contains, which uses equals, before the
        // search goes one level deeper.
        if (childrenList.contains(target)) {
            return true;
        }

        // The search goes depth-first and stops at the first branch that contains the target.
        for (Object child : childrenList) {
            if (containObject(child, target)) {
                return true;
            }
        }
        return false;
    }


}

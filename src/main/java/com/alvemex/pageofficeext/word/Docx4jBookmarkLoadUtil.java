/*
 * Builds a name-to-bookmark map for a document by scanning the main part and each distinct
 * first-page and default header and footer of its sections, with one finder for each side. When a
 * name occurs more than once, the first entry in section-then-main order wins, so a header or
 * footer bookmark shadows a main-body one of the same name. Each kept bookmark then gets the
 * package set, which image and clear operations need.
 */
package com.alvemex.pageofficeext.word;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.docx4j.model.structure.HeaderFooterPolicy;
import org.docx4j.model.structure.SectionWrapper;
import org.docx4j.openpackaging.packages.WordprocessingMLPackage;
import org.docx4j.openpackaging.parts.WordprocessingML.FooterPart;
import org.docx4j.openpackaging.parts.WordprocessingML.HeaderPart;
import org.docx4j.openpackaging.parts.WordprocessingML.MainDocumentPart;

class Docx4jBookmarkLoadUtil {

    public static Map<String, Docx4jBookmark> loadBookmark(WordprocessingMLPackage wordMLPackage) {

        List<Docx4jBookmark> mainDocumentBookmarkList = readBookmarkFromMainDocument(wordMLPackage.getMainDocumentPart());

        List<Docx4jBookmark> sectionBookmarkList = readBookmarkFromSection(wordMLPackage.getDocumentModel().getSections());


        return Stream.of(sectionBookmarkList, mainDocumentBookmarkList)
                .flatMap(Collection::stream)
                .collect(Collectors.toMap(bookMark -> bookMark.getBookmarkStart().getName(),
                        bookMark -> bookMark,
                        (existing, replacement) -> existing))
                .values()
                .stream()
                .peek(bookMark -> bookMark.setWordMLPackage(wordMLPackage))
                .collect(Collectors.toMap(bookMark -> bookMark.getBookmarkStart().getName(),
                        docx4jBookmark -> docx4jBookmark));
    }
    private static List<Docx4jBookmark> readBookmarkFromMainDocument(MainDocumentPart mainDocumentPart) {
       final Docx4jBookmarkFinder rangeFinder = new Docx4jBookmarkFinder();
       rangeFinder.walkJAXBElements(mainDocumentPart.getContent());
       return rangeFinder.getDocx4jBookmarkList();
    }
    private static List<Docx4jBookmark> readBookmarkFromSection(List<SectionWrapper> sectionWrappers) {
        final Docx4jBookmarkFinder rangeFinder = new Docx4jBookmarkFinder();
        // Sets collapse a part shared by several sections to one entry, and collapse all missing
        // headers or footers to a single null that is skipped below.
        HashSet<HeaderPart> headerPartSet = new HashSet<HeaderPart>();
        HashSet<FooterPart> footerPartSet = new HashSet<FooterPart>();
        sectionWrappers.forEach(sectionWrapper -> {
            HeaderFooterPolicy hfp = sectionWrapper.getHeaderFooterPolicy();
            headerPartSet.add(hfp.getFirstHeader());
            headerPartSet.add(hfp.getDefaultHeader());
            footerPartSet.add(hfp.getFirstFooter());
            footerPartSet.add(hfp.getDefaultFooter());
        });
        for (HeaderPart headerPart : headerPartSet) {
            if (headerPart != null) {
                rangeFinder.walkJAXBElements(headerPart.getContent());
            }
        }
        for (FooterPart footerPart : footerPartSet) {
            if (footerPart != null) {
                rangeFinder.walkJAXBElements(footerPart.getContent());
            }
        }
        return rangeFinder.getDocx4jBookmarkList();
    }

}

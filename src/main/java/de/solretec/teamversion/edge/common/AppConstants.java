/*
 * Holds shared constants: blocked file extensions, date pattern strings, search regex templates,
 * locale settings, storage directory names, upload limits and image sizes. Lombok's @UtilityClass
 * makes the class final and prevents instances.
 */
package de.solretec.teamversion.edge.common;

import java.awt.Dimension;
import java.util.List;

import lombok.experimental.UtilityClass;

@UtilityClass
public class AppConstants {

    /**
     * Split on commas once at class load, giving extensions in lower case without a leading dot.
     */
    public static final String[] BLACKLISTED_FILETYPES = "bat,exe,cmd,sh,php,php3,php4,php5,phtml,pl,cgi,386,dll,com,torrent,js,app,jar,pif,vb,vbscript,wsf,asp,cer,csr,jsp,drv,sys,ade,adp,bas,chm,cpl,crt,csh,fxp,hlp,hta,inf,ins,isp,jse,htaccess,htpasswd,ksh,lnk,mdb,mde,mdt,mdw,msc,msi,msp,mst,ops,pcd,prg,reg,scr,sct,shb,shs,url,vbe,vbs,wsc,wsf,wsh".split(",");

    public static final String PLATFORM_DESKTOP = "Desktop";

    public static final String COUCHBASE_DOCS_DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";

    public static final String COUCHBASE_DOCS_DATE_FORMAT_SHORT = "yyyy-MM-dd HH:mm";

    public static final String CSV_DOCS_DATE_FORMAT_SHORT = "dd.MM.yyyy HH:mm";

    public static final String DATE_FORMAT_SHORT = "yyyy-MM-dd HH:mm";

    public static final String DATE_FORMAT_SHORTEST = "yyyy-MM-dd";

    /**
     * The pattern letter X prints "Z" for a zero offset and otherwise an offset such as "+01".
     */
    public static final String ISO_DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSSX";

    public static final String ISO_DATE_FORMAT_NO_MILLIS = "yyyy-MM-dd'T'HH:mm:ssX";

    public static final String TIMEZONE_ID = "Europe/Berlin";

    public static final Integer SEARCH_FILTER_MIN_LENGTH_THRESHOLD = 3;

    /**
     * The %s is filled with the search term; the lookahead requires the term somewhere inside a
     * word, and then the whole word is matched.
     */
    public static final String SEARCH_DOCUMENTS_REGEX_TEMPLATE = "\\b(?=[\\w\\d,-]*%s)[\\w\\d]+\\b";

    /**
     * Uses the Unicode letter, number and mark classes so that umlauts count as word characters,
     * while the lookbehind and lookahead keep matches out of tag markup.
     */
    public static final String HIGHLIGHT_SEARCH_REGEX_TEMPLATE = "(?<!<)\\b(?=[\\p{L}\\p{N}\\p{M}]*%s)[\\p{L}\\p{N}\\p{M}]+\\b(?![\\w\\s]*[>])";

    public static final String APP_PACKAGE_TEAMVERSION = "com.solretec.teamversion";

    public static final List<String> APP_SUPPORTED_LOCALES = List.of("en", "de");

    public static final String APP_FALLBACK_LOCALE = "en";

    public static final String STORAGE_UPLOAD_FILES_DIR = "uploaded_files";

    public static final String STORAGE_SAMPLES_DIR = "samples";

    /**
     * 100 * 1024 KB is 102,400 KB, that is 100 MB.
     */
    public static final long STORAGE_FILE_MAX_UPLOAD_SIZE_KB = 100 * 1024;

    public static final long STORAGE_LOGO_MAX_UPLOAD_SIZE_KB = 1024;

    public static final long STORAGE_CSV_MAX_UPLOAD_SIZE_KB = 1024;

    public static final int STORAGE_CSV_MAX_UPLOAD_ROW_COUNT = 1000;

    /**
     * 1,024,000 KB is 1,000 MB.
     */
    public static final long STORAGE_ZIP_MAX_UPLOAD_SIZE_KB = 1024000;

    public static final Dimension THUMBNAIL_SIZE = new Dimension(100, 100);

    public static final float IMAGE_COMPRESSED_QUALITY = 0.9f;

    public static final int IMAGE_COMPRESSED_MAX_SIDE_LENGTH = 400;

    /**
     * 60,000 ms is one minute.
     */
    public static final int ATTACHMENTS_LOADING_TIMEOUT_MILLIS = 60_000;
}

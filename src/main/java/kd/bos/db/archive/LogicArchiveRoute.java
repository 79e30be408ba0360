package kd.bos.db.archive;

import java.util.Locale;

/**
 * An archive key split into its real archive route and, for a logic archive, the suffix of its
 * tables: "arc1__logic2023" is route arc1 with tables t_x__logic2023, and
 * "cur_database__logic2023" keeps those tables in the current database.
 */
public final class LogicArchiveRoute {

    static final String LOGIC_MARKER = "__logic";

    private final String archiveKey;
    private final String realArchiveKey;
    private final String logicSuffix;

    private LogicArchiveRoute(String archiveKey) {
        this.archiveKey = archiveKey;
        int i = archiveKey == null ? -1 : archiveKey.toLowerCase(Locale.ENGLISH).lastIndexOf(LOGIC_MARKER);
        if (i > 0 && archiveKey.length() > i + LOGIC_MARKER.length()) {
            realArchiveKey = archiveKey.substring(0, i);
            logicSuffix = archiveKey.substring(i);
        } else {
            realArchiveKey = archiveKey;
            logicSuffix = "";
        }
    }

    public static LogicArchiveRoute of(String archiveKey) {
        return new LogicArchiveRoute(archiveKey);
    }

    public boolean isLogicArchiveRoute() {
        return !logicSuffix.isEmpty();
    }

    /**
     * A logic archive kept in the current database.
     */
    public boolean isCurrentArchive() {
        return isLogicArchiveRoute() && MCArchive.CURRENT_ARCHIVE_ROUTE.equalsIgnoreCase(realArchiveKey);
    }

    public String getRealArchiveKey() {
        return realArchiveKey;
    }

    /**
     * "" for a key that is not a logic archive.
     */
    public String getLogicSuffix() {
        return logicSuffix;
    }

    /**
     * The real archive's info under this logic key, its name and desc marked with the logic
     * period.
     */
    public ArchiveInfo getLogic2ArchiveInfo(ArchiveInfo realArchiveInfo) {
        String period = logicSuffix.substring(LOGIC_MARKER.length());
        return new ArchiveInfo(archiveKey, realArchiveInfo.getType(), mark(realArchiveInfo.getName(), period),
                mark(realArchiveInfo.getDesc(), period));
    }

    private static String mark(String text, String period) {
        return text == null ? period : text + "(" + period + ")";
    }
}

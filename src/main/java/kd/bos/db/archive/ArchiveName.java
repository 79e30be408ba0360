package kd.bos.db.archive;

import java.util.Locale;

/**
 * The base name of a table, lower-cased, without quotes and without a logic-archive suffix.
 */
public final class ArchiveName {

    private final String originalName;

    private ArchiveName(String originalName) {
        this.originalName = originalName;
    }

    public static ArchiveName of(String table) {
        String name = table.replaceAll("[\"`\\[\\]]", "").trim().toLowerCase(Locale.ENGLISH);
        int i = name.lastIndexOf(LogicArchiveRoute.LOGIC_MARKER);
        return new ArchiveName(i > 0 ? name.substring(0, i) : name);
    }

    public String getOriginalName() {
        return originalName;
    }
}

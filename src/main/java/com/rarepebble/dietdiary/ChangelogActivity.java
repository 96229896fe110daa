package com.rarepebble.dietdiary;

import android.graphics.Typeface;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.style.BulletSpan;
import android.text.style.StyleSpan;
import android.widget.TextView;

import com.rarepebble.dietdiary.settings.Settings;

/**
 * Shows changelog by reading from the R.array.changelog string array. Items consist of multiple
 * strings of the format "versionNumber|change1|change2|...".
 * <p>
 * A version counts as "new" if it is later than the last one we have noted, according to
 * Settings.getLastVersionChangelogSeen().
 */
public class ChangelogActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setNestedContentView(R.layout.activity_changelog);

        // The last seen version is read before it is updated below, so this visit still shows the
        // newer entries in bold.
        final int versionCode = Settings.getLastVersionChangelogSeen(this);
        CharSequence changes = loadChanges(versionCode);
        TextView page = findViewById(R.id.page);
        page.setText(changes);

        // After this, the same entries are no longer shown as new on the next visit.
        Settings.setLastVersionChangelogSeen(this);
    }

    /**
     * Builds the styled changelog text; changes newer than the given version are shown in bold.
     *
     * @param lastSeenVersionCode the last version whose changelog has been seen
     */
    private CharSequence loadChanges(int lastSeenVersionCode) {
        SpannableStringBuilder sb = new SpannableStringBuilder();

        String[] changes = getResources().getStringArray(R.array.changelog);
        for(int i = 0; i < changes.length; ++i) {
            // Item format is "versionNumber|change1|change2|...". Each part is trimmed.
            String[] item = changes[i].split("\\|");
            // Throws NumberFormatException if the first part is not a decimal integer.
            final int versionCode = Integer.parseInt(item[0].trim(), 10);
            String versionName = versionCodeToName(versionCode);
            boolean isNew = versionCode > lastSeenVersionCode;
            addWithStyle(sb, versionName + "\n\n", new StyleSpan(Typeface.BOLD));
            for(int j = 1; j < item.length; ++j) {
                String text = item[j].trim() + "\n\n";
                sb.append(text);
                styleEnd(sb, text, new BulletSpan(15));
                if(isNew)
                    styleEnd(sb, text, new StyleSpan(Typeface.BOLD));
            }
            sb.append("\n");
        }

        return sb;
    }

    /**
     * Each part takes two decimal digits, so 10203 gives "1.2.3". Digits above the sixth are
     * dropped.
     */
    public static String versionCodeToName(int versionCode) {
        int x = versionCode % 100;
        versionCode /= 100;
        int y = versionCode % 100;
        versionCode /= 100;
        int z = versionCode % 100;
        return String.format("%d.%d.%d", z, y, x);
    }

    private static void addWithStyle(SpannableStringBuilder sb, String text, Object what) {
        sb.append(text);
        styleEnd(sb, text, what);
    }

    private static void styleEnd(SpannableStringBuilder sb, String text, Object what) {
        // The span covers exactly the text just appended.
        sb.setSpan(what, sb.length() - text.length(), sb.length(), 0);
    }
}

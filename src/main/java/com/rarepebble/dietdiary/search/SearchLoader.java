/*
 * Builds CursorLoaders against a content provider for three queries: foods ranked by how their
 * names match the search text, the portion weights of one food, and the nutrient rows of one food.
 * The ranking is a SQL case expression. The whole query is scored first by where it appears in the
 * name. When it does not match as a whole, a multi-word query falls back to the sum of its
 * per-word scores.
 */
package com.rarepebble.dietdiary.search;

import android.content.Context;
import android.database.DatabaseUtils;
import android.net.Uri;

import androidx.loader.content.CursorLoader;

class SearchLoader {
    public static final Uri
            FOODS_URI = Uri.parse("content://com.rarepebble.dietdiarydb.provider/foods"),
            PORTIONS_URI = Uri.parse("content://com.rarepebble.dietdiarydb.provider/weights"),
            NUTRIENTS_URI = Uri.parse("content://com.rarepebble.dietdiarydb.provider/nutrients");

    /**
     * The rank alias is used by both the selection and the sort order, so matches come best-first
     * and ties sort by name.
     */
    public static CursorLoader forFoods(Context context, String searchTerms) {
        return new CursorLoader(
                context,
                FOODS_URI,
                new String[]{"ndb_no as _id", "name", searchRankExpression(searchTerms)},
                // Omit results with a zero rank, as not a match.
                "rank > 0",
                null,
                "rank desc, name asc");
    }

    /**
     * foodId is a long, so concatenating it into the selection adds only an optional minus sign
     * and digits.
     */
    public static CursorLoader forPortionPicker(Context context, long foodId) {
        return new CursorLoader(
                context,
                PORTIONS_URI,
                null,
                "ndb_no = " + foodId,
                null,
                null);
    }

    public static CursorLoader forNutrients(Context context, long foodId) {
        return new CursorLoader(
                context,
                NUTRIENTS_URI,
                null,
                "ndb_no = " + foodId,
                null,
                null);
    }

    private static String searchRankExpression(String searchTerms) {
        String query = searchTerms.trim();
        // An empty query gives every food rank 1, so the "rank > 0" filter keeps all foods.
        if (query.isEmpty()) {
            return "1 as rank";
        }

        StringBuilder expression = new StringBuilder();
        expression.append("(case");
        // Whole-query scores are 100 when the name starts with the query as a full word (followed
        // by a space or comma), 90 for any prefix, 80 for a full word later in the name, and 70
        // for a later word that starts with it. For example, "apple" scores 100 against "Apple,
        // raw" and 70 against "Pineapple apple".
        expression.append(rankClause(query + " %", 100));
        expression.append(rankClause(query + ",%", 100));
        expression.append(rankClause(query + "%", 90));
        expression.append(rankClause("% " + query + " %", 80));
        expression.append(rankClause("% " + query + ",%", 80));
        expression.append(rankClause("% " + query + "%", 70));

        // Add together the scores of each of the search terms individually (if more than one),
        // bubble results up to the top.
        String[] terms = cleanSplitWords(query);
        expression.append(" else (0 ");
        // A single word gets no per-word sum, so a name it does not match scores 0 and is filtered
        // out. For "red apple" against "Apples, red", "red" scores 1 and "apple" scores 2, giving
        // a total of 3.
        if (terms.length > 1) {
            for (String w : terms) {
                expression.append(" + ");
                appendTermRankExpression(expression, w);
            }
        }
        expression.append(") end) as rank");

        return expression.toString();
    }

    /**
     * Trimming after the punctuation is removed keeps split from producing a leading empty word. A
     * query made only of these punctuation marks still yields one empty word.
     */
    public static String[] cleanSplitWords(String query) {
        return query.replaceAll("[,;:']", "")
                .trim()
                .split("\\s+");
    }

    private static void appendTermRankExpression(StringBuilder expression, String w) {
        expression.append("(case");
        expression.append(rankClause(w + " %", 3));
        expression.append(rankClause(w + ",%", 3));
        expression.append(rankClause(w + "%", 2));
        expression.append(rankClause("% " + w + "%", 1));
        expression.append("else 0 end)");
    }

    /**
     * sqlEscapeString wraps the pattern in single quotes and doubles any quotes inside it, so the
     * search text stays one SQL string literal.
     */
    private static String rankClause(String query, int rank) {
        return " when name like " + DatabaseUtils.sqlEscapeString(query) + " then " + rank + " ";
    }
}

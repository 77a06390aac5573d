package melviza.core;

import java.util.ArrayList;
import java.util.List;

public final class TomlParser {

    public TomlParser(int i) {
        this();
    }

    private TomlParser() {
    }

    public static List parseArrayOrTable(
            String content,
            KeyValuePair keyValuePair,
            int line,
            ParseOptions options) {
        boolean isArray = TomlStrings.isArray(content);
        int contentIndex = 0;
        if (isArray) {
            String inner = StringHelpers.removeSuffix(StringHelpers.removePrefix(content, "["), "]");
            ArrayList tables = new ArrayList<>();
            StringBuilder builder = new StringBuilder();
            // set after a table's closing brace; text up to the next comma is skipped
            boolean tableClosed = false;
            Character quoteChar = null;
            for (int charIndex = 0; charIndex < inner.length(); charIndex++) {
                char inlineChar = inner.charAt(charIndex);
                if (quoteChar != null && inlineChar != quoteChar.charValue()) {
                    builder.append(inlineChar);
                } else if (quoteChar == null || inlineChar != quoteChar.charValue()) {
                    if (inlineChar != '"' && inlineChar != '\'') {
                        if (inlineChar == '}') {
                            builder.append(inlineChar);
                            tableClosed = true;
                        } else if (inlineChar == ',') {
                            if (tableClosed) {
                                String table = builder.toString();
                                tables.add(StringHelpers.trim(table).toString());
                                builder.setLength(0);
                                tableClosed = false;
                            } else {
                                builder.append(inlineChar);
                            }
                        } else if (!tableClosed) {
                            builder.append(inlineChar);
                        }
                    } else {
                        quoteChar = inlineChar;
                        builder.append(inlineChar);
                    }
                } else {
                    builder.append(inlineChar);
                    quoteChar = null;
                }
            }
            if (!StringHelpers.isBlank(builder)) {
                String table = builder.toString();
                tables.add(StringHelpers.trim(table).toString());
            }
            ArrayList result = new ArrayList<>(CollectionHelpers.sizeOrDefault(tables, 10));
            int size = tables.size();
            while (contentIndex < size) {
                Object item = tables.get(contentIndex);
                contentIndex++;
                String value = (String) item;
                Object key = keyValuePair.key;
                String trimmed = StringHelpers.trim(value).toString();
                KeyValuePair tablePair = new KeyValuePair(key, trimmed);
                Iterable children = parseArrayOrTable(value, tablePair, line, options);
                Node wp = new TableNode(line, "", ValueKind.DEFAULT);
                for (Node element : (Iterable<Node>) children) {
                    wp.appendChild(element);
                }
                result.add(wp);
            }
            return result;
        }

        String list = StringHelpers.trim(TomlStrings.removeEnclosing(content, "{", "}")).toString();

        if (list.length() == 0) {
            return ListHelpers.listOf(new EmptyTableNode(line));
        }

        if (StringChecks.endsWith(list, ",")) {
            throw new TomlParseException("Trailing commas are not permitted in inline tables: [" + content + "] ",
                    line,
                    5);
        }

        boolean allowEscapes = options.allowEscapes;
        String inlineTable = TomlStrings.prepareForScan(list, allowEscapes);
        ArrayList items = new ArrayList<>();
        int charIndex = 0;
        int startIndex = 0;
        Character quoteChar = null;

        while (true) {

            if (charIndex >= inlineTable.length()) {
                String last = list.substring(startIndex, list.length());
                items.add(StringHelpers.trim(last).toString());
                break;
            }

            char inlineChar = inlineTable.charAt(charIndex);

            if (inlineChar == ',' && (quoteChar == null)) {
                String entry = list.substring(startIndex, charIndex);
                items.add(StringHelpers.trim(entry).toString());
                startIndex = charIndex + 1;
            }
            else if ((quoteChar == null) && (inlineChar == '[' || inlineChar == '{')) {
                char closingChar = (inlineChar == '[') ? ']' : (inlineChar == '{') ? '}' : '\u0000';

                if (closingChar == '\u0000') {
                    throw new TomlParseException(
                            "Invalid open bracket: " + inlineChar + ", should never happen",
                            line,
                            5);
                }

                int tableEnd = TomlStrings.indexOfChar(list, allowEscapes, closingChar, charIndex);
                String table = list.substring(startIndex, tableEnd + 1);
                items.add(StringHelpers.trim(table).toString());

                int nextComma = TomlStrings.indexOfChar(list, allowEscapes, ',', tableEnd);

                if (nextComma == -1) {
                    break;
                }

                charIndex = nextComma + 1;
                startIndex = charIndex;
                continue;
            }
            else if (inlineChar == '\'' || inlineChar == '"') {
                if (quoteChar == null) {
                    quoteChar = inlineChar;
                }
                else if (quoteChar == inlineChar) {
                    quoteChar = null;
                }
            }

            charIndex++;
        }

        ArrayList nodes = new ArrayList<>(CollectionHelpers.sizeOrDefault(items, 10));
        int size = items.size();
        int itemIndex = 0;
        while (itemIndex < size) {
            Object item = items.get(itemIndex);
            itemIndex++;
            nodes.add(TomlStrings.parseEntry((String) item, line, ValueKind.DEFAULT, "", options));
        }
        return nodes;
    }
}

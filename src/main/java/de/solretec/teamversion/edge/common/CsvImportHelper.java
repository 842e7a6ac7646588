/*
 * Parses an uploaded CSV file into one map per data row and validates converted entries. parse
 * reads the upload twice: the first pass inspects only the first line to choose ";" or "," as
 * delimiter and to detect label/value columns, and the second pass parses with Apache Commons CSV,
 * using the first record as the header. When label and value headers are present, each row also
 * gets a label_value_pairs entry built from consecutive label and value columns. validate runs the
 * validator on every entry and gathers all errors into one ValidationException.
 */
package de.solretec.teamversion.edge.common;

import de.solretec.teamversion.edge.common.exception.ValidationException;
import de.solretec.teamversion.edge.controller.rest.request.LabelValuePairImportRequest;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVParser;
import org.apache.commons.csv.CSVRecord;
import org.apache.commons.io.input.BOMInputStream;
import org.apache.commons.lang3.ObjectUtils;
import org.springframework.stereotype.Component;
import org.springframework.web.multipart.MultipartFile;

@Component
public class CsvImportHelper {

    protected final ValidatorHelper validatorHelper;

    public List<Map<String, String>> parse(final MultipartFile csvFile) {
        BufferedReader csvReader = null;
        boolean containsLabelValues = false;

        //detect format
        char delimiter = ';';
        // The header line decides the format: a line with both "," and ";" is rejected, a ","
        // selects comma, and otherwise ";" stays. For example "Name;Label;Value" keeps ";" and
        // sets containsLabelValues, because both words appear in it in some letter case.
        try {
            // This reader uses the platform's default charset and only its first line is read; the
            // parser below opens its own UTF-8 stream.
            csvReader = new BufferedReader(new InputStreamReader(csvFile.getInputStream()));
            String firstLine = csvReader.readLine();
            if ((firstLine.contains(",")) && firstLine.contains(";")) {
                throw new RuntimeException("Invalid header line");
            }
            if (firstLine.contains(",")) {
                delimiter = ',';
            }
            containsLabelValues = firstLine.toLowerCase().contains("label") && firstLine.toLowerCase().contains("value");
        } catch (IOException e) {
            throw new RuntimeException(e);
        }

        List<Map<String, String>> parsedRecords = new ArrayList<>();

        // BOMInputStream strips a leading byte order mark so the first header is read correctly
        try (InputStream is = csvFile.getInputStream();
             Reader reader = new InputStreamReader(new BOMInputStream(is), StandardCharsets.UTF_8);
             CSVParser parser = new CSVParser(
                     reader,
                     CSVFormat.EXCEL
                             .withDelimiter(delimiter)
                             .withFirstRecordAsHeader()
                             .withIgnoreHeaderCase()
                             .withTrim())) {

            // Header matching ignores case and values are trimmed; a row whose fields are all
            // empty is skipped.
            for (CSVRecord record : parser) {
                if (isCSVRecordEmpty(record)) {
                    continue;
                }

                // Keys are the header names as written in the file, without sanitizing.
                Map<String, String> recordMap = record.toMap();

                if (containsLabelValues) {
                    List<LabelValuePairImportRequest> labelValuePairs = extractLabelValuePairs(record);
                    // Stored as the list's toString text so the map stays String to String; the
                    // format is whatever LabelValuePairImportRequest.toString produces.
                    recordMap.put("label_value_pairs", labelValuePairs.toString());
                }

                parsedRecords.add(recordMap);
            }
        } catch (IOException e) {
            throw new IllegalStateException("Error reading CSV file: " + e.getMessage());
        }

        return parsedRecords;
    }

    /**
     * A record counts as empty when every field is null or empty; because the parser trims,
     * whitespace-only fields count as empty too.
     */
    private boolean isCSVRecordEmpty(final CSVRecord record) {
        for (String value : record) {
            if (value != null && !value.isEmpty()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Walks the columns in order: a "label" header starts a new pair, the next "value" header
     * completes it, and the pair is kept only if its isEmpty returns false. A value column before
     * any label column is ignored because settingLabel starts true, and columns with other headers
     * are passed over.
     */
    private List<LabelValuePairImportRequest> extractLabelValuePairs(final CSVRecord record) {
        List<LabelValuePairImportRequest> labelValuePairs = new ArrayList<>();

        // Start with an expected "label" header
        boolean settingLabel = true;
        LabelValuePairImportRequest currentRecord = null;

        for (int i = 0; i < record.size(); i++) {
            String value = record.get(i);
            String header = record.getParser().getHeaderNames().get(i);

            if (header.equalsIgnoreCase("label")) {
                currentRecord = new LabelValuePairImportRequest();
                currentRecord.setLabel(value);
                settingLabel = false; // Expect value next
            } else if (header.equalsIgnoreCase("value") && !settingLabel) {
                currentRecord.setValue(value);
                if (!currentRecord.isEmpty()) {
                    labelValuePairs.add(currentRecord);  // Add only if the record is not empty
                }
                settingLabel = true; // Expect label next
            }
        }
        return labelValuePairs;
    }

    /**
     * Validates every entry before throwing, so one exception covers all failing rows. A row
     * number is i + 2 because index 0 sits on the line after the header, so the third entry (i =
     * 2) is reported as row 4. Field errors from several rows are merged with putAll, so a field
     * key keeps the messages of the last row that failed on it.
     */
    public <T> void validate(final List<T> csvEntries, final Locale locale) {
        Map<String, List<String>> errors = new HashMap<>();
        for (int i = 0; i < csvEntries.size(); i++) {
            try {
                validatorHelper.validate(csvEntries.get(i), locale);
            } catch (ValidationException e) {
                errors.putAll(e.getErrors());
                List<String> rows = errors.computeIfAbsent("row", k -> new ArrayList<>());
                rows.add(String.format("%d", i + 2));
            }
        }

        if (!errors.isEmpty()) {
            throw new ValidationException("CSV entries not validated", errors);
        }
    }

    /**
     * Replaces spaces with underscores and lower-cases each key, so "Serial Number" becomes
     * "serial_number". requireNonEmpty throws on a null or empty map, and two keys that end up the
     * same make Collectors.toMap throw IllegalStateException.
     */
    private Map<String, String> sanitizeCsvRecordKeys(final Map<String, String> csvRecordMap) {
        ObjectUtils.requireNonEmpty(csvRecordMap, "Missing csvRecordMap");

        Function<String, String> sanitizeRecordKey = key -> key.replaceAll(" ", "_").toLowerCase();

        return csvRecordMap.entrySet().stream()
                .collect(Collectors.toMap(e -> sanitizeRecordKey.apply(e.getKey()), Map.Entry::getValue));
    }

    public CsvImportHelper(final ValidatorHelper validatorHelper) {
        this.validatorHelper = validatorHelper;
    }
}

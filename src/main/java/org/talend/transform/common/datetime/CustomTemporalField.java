/*
 * Adds five extra date fields to java.time formatting and parsing: century, last digit of the
 * year, half of the year, half of the month and ten-day period of the month. Each constant pairs a
 * function that derives its value from a LocalDate, which getFrom applies when formatting, with a
 * resolver that resolve applies when parsing to rebuild a LocalDate from the parsed field map.
 * Resolvers return null when the partial temporal already yields a LocalDate. Otherwise they build
 * a date at the start of the period, reading YEAR, MONTH_OF_YEAR or DAY_OF_MONTH from the map.
 * adjustInto leaves temporals unchanged, so these fields cannot move a date.
 */
package org.talend.transform.common.datetime;

import java.time.LocalDate;
import java.time.format.ResolverStyle;
import java.time.temporal.ChronoField;
import java.time.temporal.ChronoUnit;
import java.time.temporal.Temporal;
import java.time.temporal.TemporalAccessor;
import java.time.temporal.TemporalField;
import java.time.temporal.TemporalQueries;
import java.time.temporal.TemporalUnit;
import java.time.temporal.ValueRange;
import java.util.Locale;
import java.util.Map;
import java.util.function.BiFunction;
import java.util.function.Function;

public enum CustomTemporalField implements TemporalField {
        CENTURY(
          "Century",
          ChronoUnit.YEARS,
          ChronoUnit.CENTURIES,
          ValueRange.of(0, 99),
          ChronoField.YEAR,
          new Function<LocalDate, Long>() {
              @Override
              public Long apply(LocalDate ld) {
                  // Integer division drops the last two digits, so 2024 and 2000 both give 20; the
                  // result is not the ordinal century.
                  return Long.valueOf(ld.getYear() / 100);
              }
          },
          new BiFunction<Map<TemporalField, Long>, TemporalAccessor, TemporalAccessor>() {
            @Override
            public TemporalAccessor apply(final Map<TemporalField, Long> fieldValues, final TemporalAccessor ta) {
                // A LocalDate already resolved from other fields wins, and returning null tells
                // the parser that this field resolved nothing.
                if (ta.query(TemporalQueries.localDate()) != null)
                    return null;

                // Rebuilds only the first year of the century, for example century 20 gives year
                // 2000. A missing MONTH_OF_YEAR or DAY_OF_MONTH defaults to the first one.
                final Long century = fieldValues.get(CENTURY);
                final int year = century.intValue() * 100;

                final Long monthValue = fieldValues.get(ChronoField.MONTH_OF_YEAR);
                final int month = monthValue != null ? monthValue.intValue() : FIRST_MONTH_OF_YEAR;
                final Long dayValue = fieldValues.get(ChronoField.DAY_OF_MONTH);
                final int day = dayValue != null ? dayValue.intValue() : FIRST_DAY_OF_MONTH;
                // LocalDate.of validates its arguments, so a parsed month 2 with day 30 throws a
                // DateTimeException rather than rolling over into March.
                final LocalDate localDate = LocalDate.of(year, month, day);
                return localDate;
            }
          }
        ),
        SINGLE_YEAR(
            "SingleYear",
            ChronoUnit.YEARS,
            ChronoUnit.YEARS,
            ValueRange.of(0, 9),
            ChronoField.YEAR,
            new Function<LocalDate, Long>() {
                @Override
                public Long apply(LocalDate ld) {
                    // Keeps only the last digit of the year, so 2024 gives 4.
                    return Long.valueOf(ld.getYear() % 10);
                }
            },
            new BiFunction<Map<TemporalField, Long>, TemporalAccessor, TemporalAccessor>() {
              @Override
              public TemporalAccessor apply(final Map<TemporalField, Long> fieldValues, final TemporalAccessor ta) {
                  if (ta.query(TemporalQueries.localDate()) != null)
                      return null;

                  final Long singleYear = fieldValues.get(SINGLE_YEAR);
                  // The digit is appended to the value from getCurrentDecade: if it returned 202,
                  // digit 4 would give year 2024.
                  final long decade = DateTimeFormats.getCurrentDecade();
                  final long year = decade * 10 + singleYear.intValue();
                  LocalDate localDate = LocalDate.of((int) year, 1, 1);
                  // Starting from January 1, any other parsed field a LocalDate supports is
                  // applied, so MONTH_OF_YEAR 3 and DAY_OF_MONTH 15 give March 15. The SINGLE_YEAR
                  // entry itself is a no-op because adjustInto returns the date unchanged.
                  return adjustToFieldValues(fieldValues, localDate);
              }
            }
        ),
        HALF_OF_YEAR(
            "HalfOfYear",
            ChronoUnit.MONTHS,
            ChronoUnit.MONTHS,
            ValueRange.of(1, 2),
            ChronoField.MONTH_OF_YEAR,
            new Function<LocalDate, Long>() {
                @Override
                public Long apply(LocalDate ld) {
                    int monthValue = ld.getMonthValue();
                    // Months 1 to 6 give 1 and months 7 to 12 give 2.
                    return Long.valueOf(monthValue <= 6 ? 1 : 2);
                }
            },
            new BiFunction<Map<TemporalField, Long>, TemporalAccessor, TemporalAccessor>() {
              @Override
              public TemporalAccessor apply(final Map<TemporalField, Long> fieldValues, final TemporalAccessor ta) {
                  if (ta.query(TemporalQueries.localDate()) != null)
                      return null;

                  final Long halfOfYear = fieldValues.get(HALF_OF_YEAR);
                  final int year = fieldValues.get(ChronoField.YEAR).intValue();

                  // Half 1 maps to January and half 2 to July. YEAR must also be present, or
                  // unboxing throws; a missing DAY_OF_MONTH defaults to the first day.
                  final int month = halfOfYear.intValue() == 1 ? 1 : 7;
                  final Long dayValue = fieldValues.get(ChronoField.DAY_OF_MONTH);
                  final int day = dayValue != null ? dayValue.intValue() : FIRST_DAY_OF_MONTH;
                  // As with CENTURY, an invalid day for the chosen month makes LocalDate.of throw.
                  final LocalDate localDate = LocalDate.of(year, month, day);
                  return localDate;
              }
            }
        ),
        HALF_OF_MONTH(
            "HalfOfMonth",
            ChronoUnit.DAYS,
            ChronoUnit.DAYS,
            ValueRange.of(1, 2),
            ChronoField.DAY_OF_MONTH,
            new Function<LocalDate, Long>() {
                @Override
                public Long apply(LocalDate ld) {
                    int dayOfMonth = ld.getDayOfMonth();
                    // Days 1 to 15 give 1 and days 16 to 31 give 2, whatever the month's length.
                    return Long.valueOf(dayOfMonth <= 15 ? 1 : 2);
                }
            },
            new BiFunction<Map<TemporalField, Long>, TemporalAccessor, TemporalAccessor>() {
                @Override
                public TemporalAccessor apply(final Map<TemporalField, Long> fieldValues, final TemporalAccessor ta) {
                    if (ta.query(TemporalQueries.localDate()) != null)
                        return null;

                   final Long halfOfMonth = fieldValues.get(HALF_OF_MONTH);
                   // Both YEAR and MONTH_OF_YEAR must be in the map or unboxing throws a
                   // NullPointerException; any parsed DAY_OF_MONTH is not read.
                   final int year = fieldValues.get(ChronoField.YEAR).intValue();
                   final int month = fieldValues.get(ChronoField.MONTH_OF_YEAR).intValue();

                   // Half 2 always starts on the 16th.
                   final int day = halfOfMonth.intValue() == 1 ? 1 : 16;
                   final LocalDate localDate = LocalDate.of(year, month, day);
                   return localDate;
                }
            }
        ),
        TEN_DAYS(
            "EveryTenDays",
            ChronoUnit.DAYS,
            ChronoUnit.DAYS,
            ValueRange.of(1, 4),
            ChronoField.DAY_OF_MONTH,
            new Function<LocalDate, Long>() {
                @Override
                public Long apply(LocalDate ld) {
                    int dayOfMonth = ld.getDayOfMonth();
                    // This is the ceiling of day / 10: day 10 gives 1, day 11 gives 2, day 30
                    // gives 3 and day 31 gives 4, so the fourth period only ever holds day 31.
                    final long tenDays = dayOfMonth / 10 + (dayOfMonth % 10 > 0 ? 1 : 0);
                    return Long.valueOf(tenDays);
                }
            },
            new BiFunction<Map<TemporalField, Long>, TemporalAccessor, TemporalAccessor>() {
                @Override
                public TemporalAccessor apply(final Map<TemporalField, Long> fieldValues, final TemporalAccessor ta) {
                    if (ta.query(TemporalQueries.localDate()) != null)
                        return null;

                   final Long tenDaysFactor = fieldValues.get(TEN_DAYS);
                   final int year = fieldValues.get(ChronoField.YEAR).intValue();
                   final int month = fieldValues.get(ChronoField.MONTH_OF_YEAR).intValue();

                   // Factors 1 to 4 map to days 1, 11, 21 and 31; factor 4 throws in any month
                   // shorter than 31 days.
                   final int day = (tenDaysFactor.intValue() -1) * 10 + 1;
                   final LocalDate localDate = LocalDate.of(year, month, day);
                   return localDate;
                }
            }
        );

    /**
     * Defaults for the CENTURY and HALF_OF_YEAR resolvers when month or day was not parsed.
     */
    private static final int FIRST_DAY_OF_MONTH = 1;
    private static final int FIRST_MONTH_OF_YEAR = 1;

    private final String name;
    private final TemporalUnit baseUnit;
    private final TemporalUnit rangeUnit;
    private final ValueRange range;
    /**
     * The standard field consulted by isSupportedBy and by the getFrom fallback when no LocalDate
     * can be queried.
     */
    private final ChronoField relatedChronoField;

    /**
     * Maps a date to this field's value; getFrom is its only caller.
     */
    private Function<LocalDate, Long> longFunction;
    /**
     * Called by resolve with the parsed field map and the partial temporal.
     */
    private BiFunction<Map<TemporalField, Long>, TemporalAccessor, TemporalAccessor> resolverFunction;

    private CustomTemporalField(String name, TemporalUnit baseUnit, TemporalUnit rangeUnit, ValueRange range, ChronoField relatedChronoField, Function<LocalDate, Long> longFunction, BiFunction<Map<TemporalField, Long>, TemporalAccessor, TemporalAccessor> resolverFunction) {
        this.name = name;
        this.baseUnit = baseUnit;
        this.rangeUnit = rangeUnit;
        this.range = range;
        this.relatedChronoField = relatedChronoField;
        this.longFunction = longFunction;
        this.resolverFunction = resolverFunction;
    }

    @Override
    public String getDisplayName(Locale locale) {
        // The locale is ignored; the same fixed name is returned for every locale.
        return name;
    }

    @Override
    public TemporalUnit getBaseUnit() {
        return baseUnit;
    }

    @Override
    public TemporalUnit getRangeUnit() {
        return rangeUnit;
    }

    @Override
    public ValueRange range() {
        return range;
    }

    @Override
    public boolean isDateBased() {
        return true;
    }

    @Override
    public boolean isTimeBased() {
        return false;
    }

    @Override
    public boolean isSupportedBy(TemporalAccessor temporal) {
        // Support depends on the underlying ChronoField, which getFrom uses when no LocalDate can
        // be queried from the temporal.
        return temporal.isSupported(relatedChronoField);
    }

    @Override
    public ValueRange rangeRefinedBy(TemporalAccessor temporal) {
        // The range does not depend on the temporal, so TEN_DAYS stays 1 to 4 even for February.
        return range;
    }

    @Override
    public long getFrom(TemporalAccessor temporal) {
        // A full LocalDate is preferred because it gives longFunction the real year, month and
        // day.
        final LocalDate ld = temporal.query(TemporalQueries.localDate());
        if (ld == null) {
            // Without a LocalDate, the value is taken from the related ChronoField alone. Returns
            // 0 when that field is not supported either.
            if (temporal.isSupported(relatedChronoField)) {
                // Only the related field is set on 1970-01-01: for HALF_OF_MONTH, DAY_OF_MONTH 20
                // gives 1970-01-20 and then 2; for CENTURY, YEAR 1987 gives 1987-01-01 and then
                // 19.
                final LocalDate fromField = LocalDate.ofEpochDay(0).with(relatedChronoField, temporal.getLong(relatedChronoField));
                return longFunction.apply(fromField).longValue();
            }
            return 0;
        }
        return longFunction.apply(ld).longValue();
    }

    // These fields are only used for formatting and parsing, so the temporal is left unchanged.
    @Override
    public <R extends Temporal> R adjustInto(R temporal, long newValue) {
        return temporal;
    }

    @Override
    public TemporalAccessor resolve(Map<TemporalField, Long> fieldValues, TemporalAccessor partialTemporal, ResolverStyle resolverStyle) {
        // The resolver style is not passed on, so strict, smart and lenient parsing resolve these
        // fields the same way.
        return resolverFunction.apply(fieldValues, partialTemporal);
    }

    /**
     * Applies each parsed value the temporal can take, in the map's iteration order. Entries are
     * not removed from the map.
     */
    static TemporalAccessor adjustToFieldValues(final Map<TemporalField, Long> fieldValues, final Temporal partialTemporal) {
        Temporal temporal = partialTemporal;
        for(Map.Entry<TemporalField, Long> fieldValue: fieldValues.entrySet()) {
            final TemporalField field = fieldValue.getKey();
            // Skipping fields the temporal does not support, such as time-of-day fields on a
            // LocalDate, keeps with from throwing an UnsupportedTemporalTypeException.
            if (field.isSupportedBy(temporal))
                temporal = temporal.with(field, fieldValue.getValue().longValue());
        }
        return temporal;
    }
}

package ru.pelraro.mrgservice;

import java.util.ArrayList;

/**
 * A list of JSON-like values: nested objects are MRGSMap, arrays are MRGSList.
 */
public class MRGSList extends ArrayList<Object> {
}

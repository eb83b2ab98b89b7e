/*
 * Persists a string-keyed map of thresholds with the JavaBeans XML encoder and reads it back with
 * the decoder. load and save both rethrow I/O errors unchecked through @SneakyThrows.
 */
package msh.app.lib.protector;

import java.beans.XMLDecoder;
import java.beans.XMLEncoder;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Map;

import lombok.RequiredArgsConstructor;
import lombok.SneakyThrows;

/**
 * Keeps the thresholds by key in an XML file (var/misc/threshold.xml), so counts survive a
 * restart. A missing file reads as no thresholds.
 */
@RequiredArgsConstructor
public class ThresholdXmlFileStorage {
    private final File file;

    @SneakyThrows
    @SuppressWarnings("unchecked")
    public Map<String, Threshold> load() {
        if (!file.exists()) {
            // A mutable map, so callers can add to it.
            return new HashMap<>();
        }
        try (XMLDecoder decoder = new XMLDecoder(new BufferedInputStream(new FileInputStream(file)))) {
            return (Map<String, Threshold>) decoder.readObject();
        }
    }

    @SneakyThrows
    public void save(Map<String, Threshold> thresholds) {
        // getAbsoluteFile comes first because a bare file name has no parent, and mkdirs would
        // then be called on null.
        file.getAbsoluteFile().getParentFile().mkdirs();
        try (XMLEncoder encoder = new XMLEncoder(new BufferedOutputStream(new FileOutputStream(file)))) {
            // Copied into a HashMap, so whatever Map type is passed is written as a HashMap.
            encoder.writeObject(new HashMap<>(thresholds));
        }
    }
}

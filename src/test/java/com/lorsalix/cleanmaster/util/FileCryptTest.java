/*
 * Runs FileCrypt.encryptFile in place on temporary files. One test checks that two passes with the
 * same key give back the original bytes. The other checks that an output path taken by a folder
 * leaves the input unchanged.
 */
package com.lorsalix.cleanmaster.util;

import com.lorsalix.cleanmaster.AppTest;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;

import static org.junit.Assert.*;

/**
 * The XOR pass that the rules cache and crypt.dat go through. No job test can steer it: AppMain
 * encrypts crypt.dat before a test starts, and the made device's rules cache is too small to keep.
 */
public class FileCryptTest extends AppTest
{
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void aKeyWithBytesOf128OrMoreEncryptsAndRestoresTheFile() throws Exception
    {
        File file = folder.newFile("rules.dat");
        byte[] data = new byte[5000];
        // Seed 1 gives the same 5000 bytes on every run.
        new Random(1).nextBytes(data);
        Files.write(file.toPath(), data);
        // In UTF-8, ü and ß each take two bytes of 0x80 or more, which Java's signed byte holds as
        // negative values.
        byte[] key = "Grüße".getBytes("UTF-8");

        FileCrypt.encryptFile(file.getPath(), key);
        assertFalse(Arrays.equals(data, Files.readAllBytes(file.toPath())));
        // XOR with the same key a second time cancels the first pass.
        FileCrypt.encryptFile(file.getPath(), key);
        assertArrayEquals(data, Files.readAllBytes(file.toPath()));
    }

    @Test
    public void aStaleOutputThatCannotBeRemovedLeavesTheFileAsItWas() throws Exception
    {
        File file = folder.newFile("crypt.dat");
        Files.write(file.toPath(), "plain".getBytes("UTF-8"));
        // A folder at the output path that still holds a file cannot be removed with File.delete.
        File stale = folder.newFolder("crypt.dat.crypted");
        assertTrue(new File(stale, "left").createNewFile());

        FileCrypt.encryptFile(file.getPath(), "Hello World!".getBytes("UTF-8"));
        assertEquals("plain", new String(Files.readAllBytes(file.toPath()), "UTF-8"));
    }
}

/*
 * Robolectric tests of the app's content provider for the com.calnerex.app.photos authority, used
 * only through the ContentResolver. One test writes three bytes to a photo address, reads them
 * back and checks the name, size and JPEG type that the provider reports. The other test checks
 * that a name not in the photo form is refused.
 */
package com.calnerex.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FichiersPhotosTest {
  @Test
  public void ecritLitEtDecritUnePhoto() throws Exception {
    ContentResolver resolveur = RuntimeEnvironment.getApplication().getContentResolver();
    // The write must come first: the read, the query and the size check all depend on the three
    // bytes stored here.
    Uri photo = Uri.parse("content://com.calnerex.app.photos/photo-7.jpg");
    try (OutputStream sortie = resolveur.openOutputStream(photo)) {
      sortie.write(new byte[] { 1, 2, 3 });
    }
    try (InputStream entree = resolveur.openInputStream(photo)) {
      assertArrayEquals(new byte[] { 1, 2, 3 }, entree.readAllBytes());
    }
    try (Cursor ligne = resolveur.query(photo, null, null, null, null)) {
      assertTrue(ligne.moveToFirst());
      assertEquals("photo-7.jpg", ligne.getString(ligne.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
      // SIZE reflects the bytes actually written, which is 3 here.
      assertEquals(3L, ligne.getLong(ligne.getColumnIndex(OpenableColumns.SIZE)));
    }
    assertEquals("image/jpeg", resolveur.getType(photo));
  }

  @Test
  public void refuseUnAutreNom() throws Exception {
    ContentResolver resolveur = RuntimeEnvironment.getApplication().getContentResolver();
    Uri autre = Uri.parse("content://com.calnerex.app.photos/notes.txt");
    // For a refused name, the query returns null instead of an empty cursor, and opening the name
    // throws FileNotFoundException.
    assertNull(resolveur.query(autre, null, null, null, null));
    try {
      resolveur.openInputStream(autre);
      fail();
    } catch (FileNotFoundException attendu) {
      // Nom refusé.
    }
  }
}

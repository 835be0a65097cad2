/*
 * Serves JPEG photos kept in the cache "photos" folder through content URIs. Each operation maps
 * the URI's last segment to a file with getPhotoFile, which MainActivity also calls to check a
 * camera result. openFile returns a descriptor on that file and query reports its name and size,
 * while insert, delete and update change nothing.
 */
package com.calnerex.app;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Fournisseur de contenu local qui expose les photos temporaires
 * (photo-<nombre>.jpg) du dossier « photos » du cache de l'application.
 */
public class FichiersPhotos extends ContentProvider {
  public static final int MODE_INITIAL = 0;

  /** Fichier du cache correspondant à l'adresse ; seuls les noms photo-<nombre>.jpg sont acceptés. */
  public static File getPhotoFile(Context contenuAppli, Uri adresse) throws FileNotFoundException {
    // Only the final segment is used, so a URI ending in photo-1700000000000.jpg maps to
    // cache/photos/photo-1700000000000.jpg. Any name not of the form photo-<1 to 20 digits>.jpg
    // throws, such as one containing a slash or having another extension.
    String nomFichier = adresse.getLastPathSegment();
    if (nomFichier == null || !nomFichier.matches("photo-[0-9]{1,20}\\.jpg")) {
      throw new FileNotFoundException("photo inconnue");
    }
    File dossier = new File(contenuAppli.getCacheDir(), "photos");
    if (!dossier.exists()) {
      // Creating the folder here lets a camera write a new photo into it before any file exists.
      dossier.mkdirs();
    }
    return new File(dossier, nomFichier);
  }

  @Override
  public final boolean onCreate() {
    return true;
  }

  @Override
  public final String getType(Uri adresse) {
    return "image/jpeg";
  }

  @Override
  public final ParcelFileDescriptor openFile(Uri adresse, String modeDemande) throws FileNotFoundException {
    File fichier = getPhotoFile(getContext(), adresse);
    // The caller's mode string, such as "r" or "w", is turned into ParcelFileDescriptor flags as
    // given.
    return ParcelFileDescriptor.open(fichier, ParcelFileDescriptor.parseMode(modeDemande));
  }

  @Override
  public final Cursor query(Uri adresse, String[] colonnes, String filtre, String[] valeurs, String tri) {
    File fichier;
    try {
      fichier = getPhotoFile(getContext(), adresse);
    } catch (FileNotFoundException e) {
      return null;
    }
    // A null projection returns both standard columns. Any other requested column stays null in
    // the single row, and the size is 0 while the file does not exist yet.
    String[] demande = colonnes == null ? new String[] { OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE } : colonnes;
    MatrixCursor tableau = new MatrixCursor(demande, 1);
    Object[] ligne = new Object[demande.length];
    for (int i = 0; i < demande.length; i++) {
      if (OpenableColumns.DISPLAY_NAME.equals(demande[i])) ligne[i] = fichier.getName();
      else if (OpenableColumns.SIZE.equals(demande[i])) ligne[i] = fichier.length();
    }
    tableau.addRow(ligne);
    return tableau;
  }

  @Override
  public final Uri insert(Uri adresse, ContentValues valeurs) {
    return null;
  }

  @Override
  public final int delete(Uri adresse, String filtre, String[] valeurs) {
    return 0;
  }

  @Override
  public final int update(Uri adresse, ContentValues valeurs, String filtre, String[] arguments) {
    return 0;
  }
}

package com.torlelin.android.peggyai.Java.Class.Database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.Deflater;

/*
 * Gestion du modéle entité-relation de l'application
 */

public class PeggyAIDatabase {

    /*
     * Base de données
     */

    public PeggyAIDatabaseHelper databaseHelper;
    /**
     * The handle is static and shared by all subclasses, so close() from one instance closes the
     * helper another may still be using.
     */
    protected static SQLiteDatabase database;
    protected final Context context;

    /*
     * Clef primaire pour chaque table d'entités
     */

    protected static final String PRIMARY_KEY = "_id";

    /*
     * Nom des tables d'entités
     */

    protected static final String PIVOTS_TABLE = "pivots";
    protected static final String ACTS_TABLE = "acts";
    protected static final String LINKS_TABLE = "links";
    protected static final String WORKFLOWS_TABLE = "workflows";
    protected static final String PHOTO_TABLE = "photos";

    /*
     * Attributs des messages de l'application
     */

    // Attributs partagés par des attribues sur plusieurs tables
    public static final String NAME = "name";
    public static final String TYPE = "type";

    // Database pivots
    public static final String PIVOT_ID = "pivot_id";
    public static final String PIVOT = "pivot";
    public static final String ACCOUNT = "account";
    public static final String OFFLINE = "offline";

    // Database acts
    protected static final String VISIT = "visit";
    protected static final String STEP = "step";
    protected static final String ACT = "act";
    protected static final String WORKFLOW_ID = "workflow_id";

    // Database photo
    protected static final String PHOTO = "photo";

    // Database workflows
    public static final String WORKFLOW = "workflow";
    public static final String TASK = "task";
    public static final String PRIMARY_ELEMENT = "primary_element";
    public static final String FIRST_ACTION = "first_action";
    public static final String INTERFACE = "interface";

    // Database links
    public static final String LINK = "link";

    /*
     * Base de données
     */

    public PeggyAIDatabase(Context context) {

        this.context = context;
        this.databaseHelper = new PeggyAIDatabaseHelper(this.context);

    }

    public PeggyAIDatabase open() {

        Log.w("open", this.getClass().getName());
        // Each open asks the helper for a writable database; the helper returns the same
        // connection while it is open.
        PeggyAIDatabase.database = this.databaseHelper.getWritableDatabase();
        return this;

    }

    public void close() {
        // Closing the helper closes the shared static handle.
        if (PeggyAIDatabase.database.isOpen()) {
            this.databaseHelper.close();
        }
    }

    public static String compress(byte[] cache) {

        String compressed = "";

        try {
            Deflater compresser = new Deflater(Deflater.BEST_COMPRESSION);
            compresser.setInput(cache);
            compresser.finish();
            // The output is read until the deflater has written all of it.
            ByteArrayOutputStream compression = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            while (!compresser.finished()) {
                compression.write(buffer, 0, compresser.deflate(buffer));
            }
            compresser.end();
            // ISO-8859-1 maps each byte to one char, so the String gives back the same bytes.
            compressed = new String(compression.toByteArray(), StandardCharsets.ISO_8859_1);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return compressed;

    }

}

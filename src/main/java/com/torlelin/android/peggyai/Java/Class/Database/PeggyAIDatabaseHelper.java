/*
 * Defines the SQLite schema from column definitions built on the PeggyAIDatabase name constants,
 * so the SQL names match the ones the table classes query. SQLiteOpenHelper calls onCreate when
 * the database file does not exist yet, and onUpgrade when the stored version is lower than
 * DATABASE_VERSION. Five tables are created, each with an autoincrement _id key. Pivots,
 * workflows, links and acts keep their payload as text, and each photo row keeps the photo JSON
 * beside its pivot id and visit.
 */
package com.torlelin.android.peggyai.Java.Class.Database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/*
 * Aide à la création de la base de données
 */

public class PeggyAIDatabaseHelper extends SQLiteOpenHelper {

    /*
     * Définition des colonnes pour l'ensemble des tables
     */

    // Primary key
    private static final String PRIMARY_KEY = PeggyAIDatabase.PRIMARY_KEY + " integer primary key autoincrement";

    // Attributes
    private static final String NAME = PeggyAIDatabase.NAME + " text";
    /**
     * Declared without a type, so the column gets no type affinity and keeps values as they are
     * stored.
     */
    private static final String TYPE = PeggyAIDatabase.TYPE;

    // Database pivots
    private static final String PIVOT_ID = PeggyAIDatabase.PIVOT_ID + " text";
    /**
     * Pivot payload text; PIVOT_ID is a separate text id, distinct from the _id key.
     */
    private static final String PIVOT = PeggyAIDatabase.PIVOT + " text";
    private static final String ACCOUNT = PeggyAIDatabase.ACCOUNT + " text";
    /**
     * Rows inserted without this column get 0.
     */
    private static final String OFFLINE = PeggyAIDatabase.OFFLINE + " integer not null default 0";

    // Database acts
    private static final String VISIT = PeggyAIDatabase.VISIT + " text";
    private static final String STEP = PeggyAIDatabase.STEP + " integer";
    private static final String ACT = PeggyAIDatabase.ACT + " text";
    /**
     * Acts finds a row by this column together with pivot id, visit and step, but the schema puts
     * no unique constraint on them.
     */
    private static final String WORKFLOW_ID = PeggyAIDatabase.WORKFLOW_ID + " text";

    // Database photos
    private static final String PHOTO = PeggyAIDatabase.PHOTO + " text";

    // Database workflows
    private static final String WORKFLOW = PeggyAIDatabase.WORKFLOW + " text";
    private static final String TASK = PeggyAIDatabase.TASK + " text";
    private static final String FIRST_ACTION = PeggyAIDatabase.FIRST_ACTION + " text";
    private static final String PRIMARY_ELEMENT = PeggyAIDatabase.PRIMARY_ELEMENT + " integer";
    private static final String INTERFACE = PeggyAIDatabase.INTERFACE + " text";

    // Database links
    private static final String LINK = PeggyAIDatabase.LINK + " text";

    /*
     * Tables des entités
     */

    private static final String PIVOTS_TABLE = PeggyAIDatabase.PIVOTS_TABLE;
    private static final String ACTS_TABLE = PeggyAIDatabase.ACTS_TABLE;
    private static final String LINKS_TABLE = PeggyAIDatabase.LINKS_TABLE;
    private static final String PHOTO_TABLE = PeggyAIDatabase.PHOTO_TABLE;
    private static final String WORKFLOWS_TABLE = PeggyAIDatabase.WORKFLOWS_TABLE;

    /*
     * Déclaration des tables annexes
     */

    private static final String VIEWS_TABLE = "views";
    private static final String AUXILIARY_DATA_TABLE = "auxiliary";
    private static final String AUDIT_TABLE = "audits";

    /*
     * Base
     */

    private static final String DATABASE_NAME = "geospill";
    /**
     * Raising this number makes SQLiteOpenHelper run onUpgrade on existing installs, which drops
     * and recreates every table.
     */
    protected static final int DATABASE_VERSION = 3;

    /*
     * Création d'une table de point (pivot)
     */

    private static final String CREATE_PIVOT_TABLE =
            "create table " + PeggyAIDatabaseHelper.PIVOTS_TABLE + "(" +
                    PeggyAIDatabaseHelper.PRIMARY_KEY + "," +
                    PeggyAIDatabaseHelper.PIVOT_ID + "," +
                    PeggyAIDatabaseHelper.TYPE + "," +
                    PeggyAIDatabaseHelper.ACCOUNT + "," +
                    PeggyAIDatabaseHelper.NAME + "," +
                    PeggyAIDatabaseHelper.OFFLINE + "," +
                    PeggyAIDatabaseHelper.PIVOT +
            ");";

    /*
     * Création d'une table pour la gestion des workflows
     */

    private static final String CREATE_WORKFLOW_TABLE =
            "create table " + PeggyAIDatabaseHelper.WORKFLOWS_TABLE + "(" +
                    PeggyAIDatabaseHelper.PRIMARY_KEY + "," +
                    PeggyAIDatabaseHelper.WORKFLOW_ID + "," +
                    PeggyAIDatabaseHelper.TASK + "," +
                    PeggyAIDatabaseHelper.ACCOUNT + "," +
                    PeggyAIDatabaseHelper.NAME + "," +
                    PeggyAIDatabaseHelper.PRIMARY_ELEMENT + "," +
                    PeggyAIDatabaseHelper.FIRST_ACTION + "," +
                    PeggyAIDatabaseHelper.INTERFACE + "," +
                    PeggyAIDatabaseHelper.WORKFLOW +
            ");";

    /*
     * Création d'une table pour la gestion des liens
     */

    private static final String CREATE_LINKS_TABLE =
            "create table " + PeggyAIDatabaseHelper.LINKS_TABLE + "(" +
                    PeggyAIDatabaseHelper.PRIMARY_KEY + "," +
                    PeggyAIDatabaseHelper.LINK +
            ");";

    /*
     * Table pour la gestion des actions sur les pivots (workflows)
     */

    private static final String CREATE_ACTS_TABLE =
            "create table " + PeggyAIDatabaseHelper.ACTS_TABLE + "(" +
                    PeggyAIDatabaseHelper.PRIMARY_KEY + "," +
                    PeggyAIDatabaseHelper.PIVOT_ID + "," +
                    PeggyAIDatabaseHelper.VISIT + "," +
                    PeggyAIDatabaseHelper.STEP + "," +
                    PeggyAIDatabaseHelper.ACT + "," +
                    PeggyAIDatabaseHelper.WORKFLOW_ID +
            ");";

    /*
     * Table pour la gestion des actions sur les photos
     */

    private static final String CREATE_PHOTO_TABLE =
            "create table " + PeggyAIDatabaseHelper.PHOTO_TABLE + "(" +
                    PeggyAIDatabaseHelper.PRIMARY_KEY + "," +
                    PeggyAIDatabaseHelper.PIVOT_ID + "," +
                    PeggyAIDatabaseHelper.VISIT + "," +
                    PeggyAIDatabaseHelper.PHOTO +
            ");";

    /*
     * Création de la base de données
     */

    public PeggyAIDatabaseHelper(Context context) {

        // Uses the database file name geospill and no cursor factory; the file is opened only on
        // the first getWritableDatabase call.
        super(context,PeggyAIDatabaseHelper.DATABASE_NAME,null,PeggyAIDatabaseHelper.DATABASE_VERSION);

    }

    /*
     * Création de toutes les tables de la base
     */

    @Override
    public void onCreate(SQLiteDatabase db) {

        // Runs once for a new database file, building all five tables empty.
        db.execSQL(PeggyAIDatabaseHelper.CREATE_PIVOT_TABLE);
        db.execSQL(PeggyAIDatabaseHelper.CREATE_WORKFLOW_TABLE);
        db.execSQL(PeggyAIDatabaseHelper.CREATE_LINKS_TABLE);
        db.execSQL(PeggyAIDatabaseHelper.CREATE_ACTS_TABLE);
        db.execSQL(PeggyAIDatabaseHelper.CREATE_PHOTO_TABLE);

    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        // Every table is dropped whatever the old and new versions are, so all stored pivots,
        // workflows, links, acts and photos are lost before onCreate rebuilds the empty schema.
        db.execSQL("DROP TABLE IF EXISTS " + PeggyAIDatabaseHelper.PIVOTS_TABLE);
        db.execSQL("DROP TABLE IF EXISTS " + PeggyAIDatabaseHelper.WORKFLOWS_TABLE);
        db.execSQL("DROP TABLE IF EXISTS " + PeggyAIDatabaseHelper.LINKS_TABLE);
        db.execSQL("DROP TABLE IF EXISTS " + PeggyAIDatabaseHelper.ACTS_TABLE);
        db.execSQL("DROP TABLE IF EXISTS " + PeggyAIDatabaseHelper.PHOTO_TABLE);
        // Rebuilding through onCreate keeps the upgraded schema the same as a fresh install.
        onCreate(db);

    }

}

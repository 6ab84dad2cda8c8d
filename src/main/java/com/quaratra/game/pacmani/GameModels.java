/*
 * Loads the game's keyframe meshes into a fixed table of numbered slots so callers can fetch each
 * mesh by slot. The constructor only prepares zero-filled float buffers and a unit quad, and no
 * mesh exists until loadModels runs. For each slot, loadModels reads a file through a fresh
 * AnimatedMesh, stores its renderable in column 0 and scales it. getModel reads a column chosen by
 * the shared frame field, replaceModel swaps two slots, and applyState tags a group of slots, so
 * all of them rely on a successful loadModels run first.
 */
package com.quaratra.game.pacmani;

import android.app.Activity;
import android.graphics.Bitmap;

import java.nio.FloatBuffer;
import java.util.Random;
import com.quaratra.game.pacmani.CollisionMath.Vec3;

public class GameModels {
    /**
     * Row count of the model table; getModel and the maxLimit scan are bounded by it, so every
     * slot number used below must stay under 200.
     */
    private static final int MAX_MODELS = 200;
    /**
     * Scale applied on all three axes to most meshes; the slots scaled with other literals below
     * keep their own values.
     */
    private static final float BASE_SCALE = 0.10101011f;
    private AnimatedMesh loader;
    /**
     * Indexed [slot][column]; loadModels only ever writes column 0, and a slot with no file stays
     * null.
     */
    private KeyframeMesh[][] models;
    private Activity activity;
    /**
     * Becomes true only at the end of a fully successful loadModels run and is never set back to
     * false here, even when a later run fails partway.
     */
    public boolean loaded = false;
    /**
     * Column that getModel reads; values of 3 or more fall back to column 0.
     */
    public int frame = 0;
    /**
     * Three zero-filled buffers of 1500 floats each, created in the constructor and handed out by
     * pointBuffer.
     */
    private FloatBuffer[] dataBuffers;
    protected int[] glBufferIds;
    /**
     * Largest vertex-buffer limit over the loaded meshes; loadModels resets it to 0 first, so it
     * stays 0 after a failed run.
     */
    public int maxLimit = 0;
    Random r = new Random();
    private FloatBuffer dynamicVertexBuffer = null;
    private FloatBuffer dynamicNormalBuffer = null;
    private int activeBuffer = 0;
    private FloatBuffer zeroVertexBuffer = null;
    private FloatBuffer zeroNormalBuffer = null;
    private Bitmap myBitmaps = null;
    /**
     * Two zeroed three-component vertices that back both zeroVertexBuffer and zeroNormalBuffer.
     */
    private float[] zeroVertexData = {
        0f, 0f, 0f,
        0f, 0f, 0f
    };
    private FloatBuffer quadVertexBuffer;
    private FloatBuffer quadTextBuffer;
    private FloatBuffer zeroQuadBuffer;
    /**
     * Two crossing quads as 12 vertices. The first six lie in the y = 0 plane and the next six in
     * the x = 0 plane, each spanning -0.5 to 0.5 across and 0 to 1.5 in z.
     */
    private float[] noCollisionCube = new float[] {
        -0.5f, 0f, 0.0f, -0.5f, 0f, 1.5f,
        0.5f, 0f, 1.5f, 0.5f, 0f, 1.5f,
        0.5f, 0f, 0.0f, -0.5f, 0f, 0.0f,
        0.0f, -0.5f, 0f, 0.0f, -0.5f, 1.5f,
        0.0f, 0.5f, 1.5f, 0.0f, 0.5f, 1.5f,
        0.0f, 0.5f, 0f, 0.0f, -0.5f, 0.0f
    };
    /**
     * Texture coordinates at two floats per vertex, 24 floats for the 12 vertices of
     * noCollisionCube.
     */
    private float[] noTexCube = new float[] {
        0.0f, 0.0f, 0.0f, 1.0f,
        1.0f, 1.0f, 1.0f, 1.0f,
        1.0f, 0.0f, 0.0f, 0.0f,
        0.0f, 0.0f, 0.0f, 1.0f,
        1.0f, 1.0f, 1.0f, 1.0f,
        1.0f, 0.0f, 0.0f, 0.0f
    };
    /**
     * Sequential indices 0 to 11, one per vertex of noCollisionCube, in the same order.
     */
    private short[] mNoCollisionVerticesIndex = new short[] {0, 1, 2, 3, 4, 5,
        6, 7, 8,
        9, 10, 11,
        };

    // Model slots that hold the digits 0 to 9
    public static final int[] digitIndices = new int[] {36, 37,
        38, 39, 40, 41, 42, 43, 44, 45
        };

    /**
     * Pure red, blue and green as RGB components held in Vec3.
     */
    public static final Vec3 colorRed = new Vec3(1.0f, 0.0f, 0.0f);

    public static final Vec3 colorBlue = new Vec3(0.0f, 0.0f, 1.0f);

    public static final Vec3 colorGreen = new Vec3(0.0f, 1.0f, 0.0f);

/**
 * The only state value in this class; loadModels sets state to it on every call.
 */
static final int STATE_GAME=0;

    /**
     * Returns the stored buffer object itself, so anything a caller writes is seen by every other
     * caller; index must be 0, 1 or 2.
     */
    public FloatBuffer pointBuffer(int index) {
        return dataBuffers[index];

    }

    private int state = STATE_GAME;
    /**
     * Sets up only buffers and fixed geometry; every model slot is still null when the constructor
     * returns.
     */
    public GameModels(Activity activity) {

        this.activity = activity;

        zeroVertexBuffer = Buffers.floatBuffer(zeroVertexData);
        zeroNormalBuffer = Buffers.floatBuffer(zeroVertexData);

        // 200 slots of 3 columns each, all null until loadModels fills column 0.
        models = new KeyframeMesh[MAX_MODELS][3];

        // Sizes the shared buffers: 500 vertices times 3 components gives 1500 floats per buffer.
        int verticesPerModel = 500;
        int amtComponents = 3;
        float[] quadStart = new float[verticesPerModel * amtComponents];
        for (int i = 0;i<quadStart.length;i++ ) {
            quadStart[i] = 0;
        }

        dataBuffers = new FloatBuffer[3];
        for(int i =0;i< dataBuffers.length;i++) {
            dataBuffers[i] = Buffers.floatBuffer(quadStart);
        }
        // Left at 0 here; nothing in this class writes these ids.
        glBufferIds = new int[3];

        //Main Verticies For Canvas Plane
        float noCollisionQuadVerticies[] = {
            -0.5f, -0.5f,   0.0f,   // Lower Left Triangle
            -0.5f, 0.5f,    0.0f,
            0.5f, -0.5f,    0.0f,
            -0.5f, 0.5f,    0.0f,   // Upper Right Triangle
            0.5f, 0.5f,     0.0f,
            0.5f, -0.5f,    0.0f,
        };
        //Texture Map for Canvas Plane
        float noTexCanvasVerticies[] = {
            0.0f, 0.0f,                 // Lower Left Triangle
            0.0f, 1.0f,
            1.0f, 0.0f,
            0.0f, 1.0f,                 // Upper Right Triangle
            1.0f, 1.0f,
            1.0f, 0.0f
        };

        // Six vertices forming two triangles that cover the square from -0.5 to 0.5 on x and y at
        // z = 0. quadTextBuffer matches them point for point with texture coordinates from 0 to 1.
        quadVertexBuffer = Buffers.floatBuffer(noCollisionQuadVerticies);

        quadTextBuffer = Buffers.floatBuffer( noTexCanvasVerticies);
        // 54 zero floats, room for 18 vertices of three components.
        zeroQuadBuffer = Buffers.floatBuffer(new float[54]);

    }

 
    /**
     * Swaps only column 0 of slots i and j, so a later getModel(i) with frame 0 returns what had
     * been loaded into j; both indices must be under 200.
     */
    public void replaceModel(int i, int j) {
        KeyframeMesh temp = models[i][0];
        models[i][0] = models[j][0];
        models[j][0] = temp;
    }
    
    /**
     * Every block below follows the same order: create a new AnimatedMesh, load one file, return
     * false on failure, store the renderable and then scale it. An early false leaves the slots
     * filled so far in place, maxLimit at 0 and loaded at whatever value it already had.
     */
    public boolean loadModels() {
        state = STATE_GAME;

        // Reset before any load, so a run that fails partway cannot leave the value from an
        // earlier run.
        maxLimit = 0;

        loader = new AnimatedMesh(activity);

        // A false from loadModel ends the whole method at once, and no later file is tried.
        if (!loader.loadModel("tileVacio.txt")) {
            return false;
        }

        // The table keeps a reference to the renderable, so dropping the loader on the next lines
        // does not lose the mesh.
        models[1][0] = loader.renderable;

        loader = null;

        // The scale is set through the table entry after the mesh has been stored.
        models[1][0].setScale(BASE_SCALE,BASE_SCALE,BASE_SCALE);

        // -------------- TELA ARAÑA ---------------
        loader = new AnimatedMesh(activity);

        // The Unicode escape puts an ñ into the file name whatever encoding the source file uses.
        if (!loader.loadModel("telaara\u00f1a.txt")) {
            return false;
        }

        // Slots are not filled in numeric order; 58, 55 and 56 are set before slots 2 to 15.
        models[58][0] = loader.renderable;

        loader = null;

        models[58][0].setScale(BASE_SCALE,BASE_SCALE,BASE_SCALE);

        // -----------------------------------------

        loader = new AnimatedMesh(activity);

        if (!loader.loadModel("murovoe.txt")) {
            return false;
        }

        models[55][0] = loader.renderable;

        loader = null;

        models[55][0].setScale(BASE_SCALE,BASE_SCALE,BASE_SCALE);


        // -----------------------------------------

        loader = new AnimatedMesh(activity);

        if (!loader.loadModel("murovns.txt")) {
            return false;
        }

        models[56][0] = loader.renderable;

        loader = null;

        models[56][0].setScale(BASE_SCALE,BASE_SCALE,BASE_SCALE);

        // -----------------------------------------
        // --------------- MURO MODELOS ---------------

        loader = new AnimatedMesh(activity);

        if (!loader.loadModel("muroes.txt")) {
            return false;
        }

        // Slots 2 to 15 are filled by the next fourteen blocks, each scaled by BASE_SCALE, and
        // applyState later tags all of them.
        models[2][0] = loader.renderable;

        loader = null;

        models[2][0].setScale(BASE_SCALE,BASE_SCALE,BASE_SCALE);

        // -----------------------------------------

        loader = new AnimatedMesh(activity);

        if (!loader.loadModel("murots.txt")) {
            return false;
        }

        models[3][0] = loader.renderable;

        loader = null;

        models[3][0].setScale(BASE_SCALE,BASE_SCALE,BASE_SCALE);

        // -----------------------------------------

        loader = new AnimatedMesh(activity);

        if (!loader.loadModel("murooe.txt")) {
            return false;
        }

        models[4][0] = loader.renderable;

        loader = null;

        models[4][0].setScale(BASE_SCALE,BASE_SCALE,BASE_SCALE);

        // -----------------------------------------

        loader = new AnimatedMesh(activity);

        if (!loader.loadModel("murons.txt")) {
            return false;
        }

        models[5][0] = loader.renderable;

        loader = null;

        models[5][0].setScale(BASE_SCALE,BASE_SCALE,BASE_SCALE);

        // -----------------------------------------

        loader = new AnimatedMesh(activity);

        if (!loader.loadModel("murorn.txt")) {
            return false;
        }

        models[6][0] = loader.renderable;

        loader = null;

        models[6][0].setScale(BASE_SCALE,BASE_SCALE,BASE_SCALE);

        // -----------------------------------------

        loader = new AnimatedMesh(activity);

        if (!loader.loadModel("murors.txt")) {
            return false;
        }

        models[7][0] = loader.renderable;

        loader = null;

        models[7][0].setScale(BASE_SCALE,BASE_SCALE,BASE_SCALE);

        // ---------------MODELOS ESQUINAS ----------------

        loader = new AnimatedMesh(activity);

        if (!loader.loadModel("muroos.txt")) {
            return false;
        }

        models[8][0] = loader.renderable;

        loader = null;

        models[8][0].setScale(BASE_SCALE,BASE_SCALE,BASE_SCALE);

        // -----------------------------------------

        loader = new AnimatedMesh(activity);

        if (!loader.loadModel("murone.txt")) {
            return false;
        }

        models[9][0] = loader.renderable;

        loader = null;

        models[9][0].setScale(BASE_SCALE,BASE_SCALE,BASE_SCALE);

        // -----------------------------------------

        loader = new AnimatedMesh(activity);

        if (!loader.loadModel("muroon.txt")) {
            return false;
        }

        models[10][0] = loader.renderable;

        loader = null;

        models[10][0].setScale(BASE_SCALE,BASE_SCALE,BASE_SCALE);

        // -----------------------------------------

        loader = new AnimatedMesh(activity);

        if (!loader.loadModel("murote.txt")) {
            return false;
        }

        models[11][0] = loader.renderable;

        loader = null;

        models[11][0].setScale(BASE_SCALE,BASE_SCALE,BASE_SCALE);

        // -----------------------------------------

        loader = new AnimatedMesh(activity);

        if (!loader.loadModel("muroto.txt")) {
            return false;
        }

        models[12][0] = loader.renderable;

        loader = null;

        models[12][0].setScale(BASE_SCALE,BASE_SCALE,BASE_SCALE);

        // -----------------------------------------

        loader = new AnimatedMesh(activity);

        if (!loader.loadModel("muroro.txt")) {
            return false;
        }

        models[13][0] = loader.renderable;

        loader = null;

        models[13][0].setScale(BASE_SCALE,BASE_SCALE,BASE_SCALE);

        // -----------------------------------------

        loader = new AnimatedMesh(activity);

        if (!loader.loadModel("murore.txt")) {
            return false;
        }

        models[14][0] = loader.renderable;

        loader = null;

        models[14][0].setScale(BASE_SCALE,BASE_SCALE,BASE_SCALE);

        // -----------------------------------------

        loader = new AnimatedMesh(activity);

        if (!loader.loadModel("murotn.txt")) {
            return false;
        }

        models[15][0] = loader.renderable;

        loader = null;

        models[15][0].setScale(BASE_SCALE,BASE_SCALE,BASE_SCALE);

        // ---------------MODELOS COCOS ----------------

        loader = new AnimatedMesh(activity);

        if (!loader.loadModel("coco.txt")) {
            return false;
        }

        models[16][0] = loader.renderable;

        loader = null;

        models[16][0].setScale(BASE_SCALE,BASE_SCALE,BASE_SCALE);

        // -----------------------------------------

        loader = new AnimatedMesh(activity);

        if (!loader.loadModel("candy.txt")) {
            return false;
        }

        // Slot 59 is filled between slots 16 and 17, with the same BASE_SCALE as slot 16.
        models[59][0] = loader.renderable;

        loader = null;

        models[59][0].setScale(BASE_SCALE,BASE_SCALE,BASE_SCALE);

        loader = new AnimatedMesh(activity);

        if (!loader.loadModel("cocoBonus.txt")) {
            return false;
        }



        models[17][0] = loader.renderable;

        loader = null;

        // Slots 17 and 57 share this larger scale instead of BASE_SCALE.
        models[17][0].setScale(0.14285715f,0.14285715f,0.14285715f);

        // -----------------------------------------

        loader = new AnimatedMesh(activity);

        if (!loader.loadModel("cabaza.txt")) {
            return false;
        }

        models[57][0] = loader.renderable;

        loader = null;

        models[57][0].setScale(0.14285715f,0.14285715f,0.14285715f);

        // ---------------BARRERAS ----------------

        loader = new AnimatedMesh(activity);        

        if (!loader.loadModel("barreraoe.txt")) {
            return false;
        }

        models[18][0] = loader.renderable;

        loader = null;

        models[18][0].setScale(BASE_SCALE,BASE_SCALE,BASE_SCALE);


        loader = new AnimatedMesh(activity);

        if (!loader.loadModel("tileVacio.txt")) {
            return false;
        }

        // Slot 19 loads the same file as slot 1, through its own AnimatedMesh.
        models[19][0] = loader.renderable;

        loader = null;

        models[19][0].setScale(BASE_SCALE,BASE_SCALE,BASE_SCALE);

        loader = new AnimatedMesh(activity);

        if (!loader.loadModel("fantasmaOllos.txt")) {
            return false;
        }

        models[20][0] = loader.renderable;

        loader = null;

        models[20][0].setScale(BASE_SCALE,BASE_SCALE,BASE_SCALE);

        // ---------------MODELOS COMECOCO ----------------

        loader = new AnimatedMesh(activity);

        if (!loader.loadModel("comecoco.txt")) {
            return false;
        }

        models[21][0] = loader.renderable;

        loader = null;

        models[21][0].setScale(BASE_SCALE,BASE_SCALE,BASE_SCALE);

        // ---------------MURO CRUZ ----------------

        loader = new AnimatedMesh(activity);

        if (!loader.loadModel("murocruz.txt")) {
            return false;
        }

        models[22][0] = loader.renderable;

        loader = null;

        models[22][0].setScale(BASE_SCALE,BASE_SCALE,BASE_SCALE);

        // ---------------BARRERA NS ----------------

        loader = new AnimatedMesh(activity);

        if (!loader.loadModel("barrerans.txt")) {
            return false;
        }

        models[23][0] = loader.renderable;

        loader = null;

        models[23][0].setScale(BASE_SCALE,BASE_SCALE,BASE_SCALE);

        loader = new AnimatedMesh(activity);

        // ---------------FANTASMA ROJO ----------------

        if (!loader.loadModel("fantasmaRojo.txt")) {
            return false;
        }

        models[24][0] = loader.renderable;

        loader = null;

        // Slots 24 to 27, 54 and 53 share this scale; slot 52 uses a slightly larger one.
        models[24][0].setScale(0.05263158f,0.05263158f,0.05263158f);

        // ---------------FANTASMA AZUL ----------------

        loader = new AnimatedMesh(activity);

        if (!loader.loadModel("fantasmaAzul.txt")) {
            return false;
        }

        models[25][0] = loader.renderable;

        loader = null;

        models[25][0].setScale(0.05263158f,0.05263158f,0.05263158f);

        // ---------------FANTASMA VERDE ----------------

        loader = new AnimatedMesh(activity);

        if (!loader.loadModel("fantasmaVerde.txt")) {
            return false;
        }

        models[26][0] = loader.renderable;

        loader = null;

        models[26][0].setScale(0.05263158f,0.05263158f,0.05263158f);

        // ---------------FANTASMA NARANXA ----------------

        loader = new AnimatedMesh(activity);

        if (!loader.loadModel("fantasmaNaranxa.txt")) {
            return false;
        }

        models[27][0] = loader.renderable;

        loader = null;

        models[27][0].setScale(0.05263158f,0.05263158f,0.05263158f);

        // ---------------POLLO COME ----------------

        loader = new AnimatedMesh(activity);

        if (!loader.loadModel("pollocome.txt")) {
            return false;
        }

        models[54][0] = loader.renderable;

        loader = null;

        models[54][0].setScale(0.05263158f,0.05263158f,0.05263158f);

        // ---------------POLLO CORRE ----------------

        loader = new AnimatedMesh(activity);

        if (!loader.loadModel("pollocorre.txt")) {
            return false;
        }

        models[53][0] = loader.renderable;

        loader = null;

        models[53][0].setScale(0.05263158f,0.05263158f,0.05263158f);

        // ---------------POLLO MORRE ----------------

        loader = new AnimatedMesh(activity);

        if (!loader.loadModel("pollomorre.txt")) {
            return false;
        }

        models[52][0] = loader.renderable;

        loader = null;

        models[52][0].setScale(0.05882353f,0.05882353f,0.05882353f);

        // ---------------GENGHOST ----------------

        loader = new AnimatedMesh(activity);

        if (!loader.loadModel("genghost.txt")) {
            return false;
        }

        models[48][0] = loader.renderable;

        loader = null;

        models[48][0].setScale(0.1f,0.1f,0.1f);

        // ---------------PACNACE ----------------

        loader = new AnimatedMesh(activity);

        if (!loader.loadModel("pacnace.txt")) {
            return false;
        }

        models[49][0] = loader.renderable;

        loader = null;

        // Slots 48 and 49 are scaled by 0.1 and 0.2.
        models[49][0].setScale(0.2f,0.2f,0.2f);


        // ---------------CEREIXA ----------------

        loader = new AnimatedMesh(activity);

        if (!loader.loadModel("cereixa.txt")) {
            return false;
        }

        models[28][0] = loader.renderable;

        loader = null;

        models[28][0].setScale(0.09090909f,0.09090909f,0.09090909f);

        // ---------------FRESA ----------------

        loader = new AnimatedMesh(activity);

        if (!loader.loadModel("fresa.txt")) {
            return false;
        }

        models[29][0] = loader.renderable;

        loader = null;

        models[29][0].setScale(0.055555556f,0.055555556f,0.055555556f);

        // ---------------PLATANO ----------------

        loader = new AnimatedMesh(activity);

        if (!loader.loadModel("platano.txt")) {
            return false;
        }

        models[30][0] = loader.renderable;

        loader = null;

        models[30][0].setScale(0.055555556f,0.055555556f,0.055555556f);

        // ---------------PIÑA ----------------

        loader = new AnimatedMesh(activity);

        if (!loader.loadModel("pina.txt")) {
            return false;
        }

        models[31][0] = loader.renderable;

        loader = null;

        models[31][0].setScale(0.06666667f,0.06666667f,0.06666667f);

        // ---------------COMECOCO MORRE ----------------

        loader = new AnimatedMesh(activity);

        if (!loader.loadModel("comecocomorre.txt")) {
            return false;
        }

        models[32][0] = loader.renderable;

        loader = null;

        models[32][0].setScale(BASE_SCALE,BASE_SCALE,BASE_SCALE);

        // ---------------RADAR ----------------

        loader = new AnimatedMesh(activity);

        if (!loader.loadModel("radar.txt")) {
            return false;
        }

        // Slots 50 and 51 are stored without any setScale call, unlike every other slot filled in
        // this method.
        models[50][0] = loader.renderable;

        loader = null;

        // ---------------CUBRE RADAR ----------------

        loader = new AnimatedMesh(activity);

        if (!loader.loadModel("cubreradar.txt")) {
            return false;
        }

        models[51][0] = loader.renderable;

        loader = null;
        // ---------------COMECOCO ----------------

        loader = new AnimatedMesh(activity);

        if (!loader.loadModel("comecocof.txt")) {
            return false;
        }

        models[33][0] = loader.renderable;

        loader = null;

        models[33][0].setScale(BASE_SCALE,BASE_SCALE,BASE_SCALE);

        // ---------------ROTIZQ ----------------

        loader = new AnimatedMesh(activity);

        if (!loader.loadModel("rotIzq.txt")) {
            return false;
        }

        models[34][0] = loader.renderable;

        loader = null;

        models[34][0].setScale(BASE_SCALE,BASE_SCALE,BASE_SCALE);

        // ---------------BRUJULA ----------------

        loader = new AnimatedMesh(activity);

        if (!loader.loadModel("brujula.txt")) {
            return false;
        }

        models[47][0] = loader.renderable;

        loader = null;

        // Slot 47 takes its own small scale, separate from the BASE_SCALE used by slots 34 and 35
        // around it.
        models[47][0].setScale(0.033333335f,0.033333335f,0.033333335f);


        // ---------------ROTDER ----------------

        loader = new AnimatedMesh(activity);

        if (!loader.loadModel("rotDer.txt")) {
            return false;
        }

        models[35][0] = loader.renderable;

        loader = null;

        models[35][0].setScale(BASE_SCALE,BASE_SCALE,BASE_SCALE);

        // ---------------PAC ----------------

        loader = new AnimatedMesh(activity);

        if (!loader.loadModel("pac.txt")) {
            return false;
        }

        models[46][0] = loader.renderable;

        loader = null;

        models[46][0].setScale(0.0125f,0.0125f,0.0125f);

        // Digit k goes into slot digitIndices[k], so slots 36 to 45 hold the digits 0 to 9, all at
        // the same scale as slot 46.
        int i = digitIndices[0];

        loader = new AnimatedMesh(activity);

        if (!loader.loadModel("0.txt")) {
            return false;
        }

        models[i][0] = loader.renderable;


        loader = null;

        models[i][0].setScale(0.0125f,0.0125f,0.0125f);

        // -----------------


        i = digitIndices[0];

        loader = new AnimatedMesh(activity);

        if (!loader.loadModel("0.txt")) {
            return false;
        }

        // This store replaces the slot 36 renderable set a few lines above with another load of
        // 0.txt.
        models[i][0] = loader.renderable;


        loader = null;

        models[i][0].setScale(0.0125f,0.0125f,0.0125f);

        // -----------------

        i = digitIndices[1];

        loader = new AnimatedMesh(activity);

        if (!loader.loadModel("1.txt")) {
            return false;
        }

        models[i][0] = loader.renderable;


        loader = null;

        models[i][0].setScale(0.0125f,0.0125f,0.0125f);

        // -----------------

        i = digitIndices[2];

        loader = new AnimatedMesh(activity);

        if (!loader.loadModel("2.txt")) {
            return false;
        }

        models[i][0] = loader.renderable;


        loader = null;

        models[i][0].setScale(0.0125f,0.0125f,0.0125f);

        // ------------------

        i = digitIndices[3];

        loader = new AnimatedMesh(activity);

        if (!loader.loadModel("3.txt")) {
            return false;
        }

        models[i][0] = loader.renderable;


        loader = null;

        models[i][0].setScale(0.0125f,0.0125f,0.0125f);

        // ------------------

        i = digitIndices[4];

        loader = new AnimatedMesh(activity);

        if (!loader.loadModel("4.txt")) {
            return false;
        }

        models[i][0] = loader.renderable;


        loader = null;

        models[i][0].setScale(0.0125f,0.0125f,0.0125f);

        // ------------------

        i = digitIndices[5];

        loader = new AnimatedMesh(activity);

        if (!loader.loadModel("5.txt")) {
            return false;
        }

        models[i][0] = loader.renderable;


        loader = null;

        models[i][0].setScale(0.0125f,0.0125f,0.0125f);

        // ------------------

        i = digitIndices[6];

        loader = new AnimatedMesh(activity);

        if (!loader.loadModel("6.txt")) {
            return false;
        }

        models[i][0] = loader.renderable;


        loader = null;

        models[i][0].setScale(0.0125f,0.0125f,0.0125f);

        // ------------------

        i = digitIndices[7];

        loader = new AnimatedMesh(activity);

        if (!loader.loadModel("7.txt")) {
            return false;
        }

        models[i][0] = loader.renderable;


        loader = null;

        models[i][0].setScale(0.0125f,0.0125f,0.0125f);

        // ------------------

        i = digitIndices[8];

        loader = new AnimatedMesh(activity);

        if (!loader.loadModel("8.txt")) {
            return false;
        }

        models[i][0] = loader.renderable;


        loader = null;

        models[i][0].setScale(0.0125f,0.0125f,0.0125f);

        // ------------------

        i = digitIndices[9];

        loader = new AnimatedMesh(activity);

        if (!loader.loadModel("9.txt")) {
            return false;
        }

        models[i][0] = loader.renderable;


        loader = null;

        models[i][0].setScale(0.0125f,0.0125f,0.0125f);

        // ------------------

        // Largest vertex buffer among all loaded models
        int w = 0;
        // Scans column 0 of all 200 slots and skips nulls. For example, buffer limits of 900 and
        // 1200 give maxLimit 1200, counted in elements of that buffer rather than in vertices.
        for(int j= 0;j<MAX_MODELS;j++) {
            if (models[j][0] != null) {
                int rc = models[j][0].getCurrentVertices().limit();
                if (rc > w)
                    w = rc;
            }
        }

        maxLimit=w;

        // Reached only after every file has loaded and the scan has finished.
        loaded = true;

        return true;
    }

    /**
     * Returns null for a negative index or one of 200 or more rather than throwing, and also for
     * any slot loadModels did not fill. With frame 1 or 2 it reads columns this class never fills,
     * so the result is null; frame 3 or more reads column 0. frame must not be negative.
     */
    public KeyframeMesh getModel(int i)
    {
        if (i>=0 && models != null && models.length > i ) {
            if (frame < 3) {
                return models[i][frame];
            }
            else
                return models[i][0];
        }
        else {
            return null;
        }
    }

    /**
     * Applies the same texture (a drawable id) to every tile, wall and barrier slot. Call it only after loadModels has
     * returned true, because any empty slot listed here throws NullPointerException.
     */
    public void applyState(int ts) {

        // Covers slots 1 to 15, 18, 19, 22, 23, 55 and 56 and no others; slot 58 and the remaining
        // meshes are not touched here.
        models[1][0].setTag(ts);
        models[4][0].setTag(ts);
        models[5][0].setTag(ts);
        models[2][0].setTag(ts);
        models[8][0].setTag(ts);
        models[9][0].setTag(ts);
        models[10][0].setTag(ts);
        models[6][0].setTag(ts);
        models[7][0].setTag(ts);
        models[13][0].setTag(ts );
        models[14][0].setTag(ts );
        models[11][0].setTag(ts );
        models[15][0].setTag(ts);
        models[3][0].setTag(ts);
        models[12][0].setTag(ts);
        models[18][0].setTag(ts);
        models[22][0].setTag(ts);
        models[23][0].setTag(ts);
        models[19][0].setTag(ts);

        models[55][0].setTag(ts);
        models[56][0].setTag(ts);
    }
}

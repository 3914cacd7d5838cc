/*
 * Holds a triangle mesh as vertex, point and polygon tables and places it in the scene. The
 * constructors and init size the Mesh and PolygonData buffers. Triangles then come in through the
 * addTriangle chain or addVertices, or are appended from other objects by merge. build computes
 * the centre, bounding box and normals, and buildWithFlags creates the face list. For each frame,
 * getTransform and render compose the object matrix from pivot, world and view offsets, rotation
 * and the child chain. render then culls against the frustum and queues faces in the world's
 * VisibilityList, while sortLights fills lightCache with the nearest lights.
 */
package engine.graphics.core;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

public class Object3D implements Serializable {

	/**
	 * Counts constructed objects; init gives each object the next value as objectNumber and the
	 * default name "object" plus that number.
	 */
	private static int objectCounter = 0;

	static {
		// Builds and drops one Matrix when the class loads; the instance is not kept anywhere.
		new Matrix();
	}

    /**
     * Reused by every call to sortLights and cleared at its start; each entry is a float pair of
     * squared distance and light index.
     */
    private static ArrayList<float[]> sortDistances = new ArrayList<>();
    /**
     * One reusable pair per light index, shared by all objects; sortLights replaces it with a
     * larger table when a world has more lights than rows.
     */
    private static float[][] distanceBuffers = new float[8][2];

    /**
     * Six scratch matrices handed out by getPooledMatrix on the render thread, or on any thread
     * while no render thread is set. Slots 0 and 1 serve getTransform, slot 2 serves
     * transformChildren and slots 3 to 5 serve transformScaled.
     */
    private static transient Matrix[] matrixPool = null;
    /**
     * Separate six-matrix pools for threads other than the render thread, keyed by thread id.
     */
    private static transient HashMap<Long, Matrix[]> matrixPoolByThread = null;

    /**
     * Receives the object's projected origin in sortLights.
     */
    private static Vector3 scratchPoint = new Vector3();
    /**
     * Output matrix that projectOrigin passes to getTransform, shared by all objects.
     */
    private static Matrix sharedMatrix = new Matrix();
    /**
     * Created on first need in render and reused by every object to hold the camera rotation
     * multiplied by the object's scale.
     */
    private static Matrix cachedMatrix = null;
    /**
     * Empty light list used when the object is not attached to the world, which makes sortLights
     * see zero lights.
     */
    private static final LightList NO_LIGHTS = new LightList(0);

	/**
	 * Lowest and highest vertex index referenced by triangles counted through addTriangleFull or
	 * addVertices; both start at 0.
	 */
	private int minVertexIndex;
    private int maxVertexIndex;

    /**
     * When set by freeze, addTriangleFull skips the vertex search and takes indices from the
     * caller's resultIndices array, adding a new vertex when none is given.
     */
    private boolean frozen = false;
    /**
     * The result getTransform keeps while cacheMatrix is on; later calls copy it instead of
     * recomputing. If pendingTransform is set, it becomes the storage for the next cached result.
     */
    private Matrix cachedTransform = null;
    private Matrix auxTransform = null;
    private Matrix pendingTransform = null;
    private Matrix auxTransform2 = null;
    private transient Outline outline = null;

    private Object userData = null;
    boolean staticBuilt = false;
    /**
     * Set by buildWithOptions; setAnimation checks it to warn about animations added after a
     * static build.
     */
    boolean builtOnce = false;
    boolean frameBuilt = false;
    boolean keepAlive = true;
    /**
     * Result of the scan in checkTextureSets: true when every face shares one base texture and one
     * id per extra layer.
     */
    boolean singleTextureSet = false;

    private RenderSettings renderSettings = new RenderSettings();
    private transient HashSet<Integer> visitedIds = null;
    /**
     * Upper bound on lights kept per object. lightCache gets this many rows, and sortLights resets
     * eight rows unconditionally, so the value must be at least 8.
     */
    private int maxLights = 8;
    Matrix cameraTransform = null;
    /**
     * When true, updateTransformFromState refreshes the position but leaves the pivot translation
     * alone.
     */
    boolean fixedPosition = false;

    /**
     * Cached answer of usesMultipleTextures: -1 not yet computed, 0 no active extra layer, above 0
     * the first layer with an active texture. setTexture resets it to -1.
     */
    transient int textureSetIndex = -1;
    /**
     * Per extra texture layer and per polygon, uvIndexSets holds the layer's texture id (-1 for
     * none) and uvIndexSetsV holds the layer's mode.
     */
    int[][] uvIndexSets;
    int[][] uvIndexSetsV;
    /**
     * Fixed array of Config.maxChildren slots; only the first childCount entries are walked by
     * transformChildren and scaleChildren, depth first.
     */
    Object3D[] children;

    int transparency;
    /**
     * Centre of the mesh from updateTransformFromState; sortLights projects it to measure light
     * distance and render uses it for the depth sort key.
     */
    float positionX;
    float positionY;
    float positionZ;

    boolean hasBoundingBox;
    transient RenderState renderState;
    boolean boundsDirty;
    boolean hidden;
	/**
	 * Pivot point: the transforms move by its negation, rotate, then move back by it plus the
	 * world and view offsets.
	 */
	float translationX;
    float translationY;
    float translationZ;
    /**
     * Render group; buildWithOptions reads requiresTangents and render reads sortOffset.
     */
    transient RenderGroup owner;
    boolean receivesLight;
    boolean autoCollide;
    boolean hasTransparency;
    Animation animation;
    boolean cacheMatrix;
    boolean smoothShaded;
    boolean visible;
    /**
     * Multiplies the camera rotation when hasRotation is set; transformScaled divides the chained
     * result by the combined scales.
     */
    private float scale;
    boolean attachedToWorld;
    /**
     * When true, getTransform and render take rotation from cameraRotation times scale instead of
     * localTransform.
     */
    private boolean hasRotation;
    private PhysicsState physics;
    /**
     * polygons holds per-point texture coordinates and finds or adds vertices; mesh holds
     * positions, normals, the point-to-vertex table and the three point indices of each polygon.
     */
    PolygonData polygons;
    Mesh mesh;
    World world;
    /**
     * Texture id per polygon. After checkTextureSets it can shrink to one entry, which render then
     * uses for every face.
     */
    int[] polygonTextures;

    int groupId = 0;
	float sizeFactor = 0;
	int objectNumber = 0;
	String name = "";
	/**
	 * Number of texture layers in use, counting the base layer.
	 */
	int levelCount = 0;
	boolean textured = false;
	int childCount = 0;
	boolean depthSortable = true;
    /**
     * Created by buildWithFlags. Once non-null, later buildWithFlags calls return at once, and
     * render iterates over it.
     */
    transient ArrayList<RenderFace> faceList = null;
	/**
	 * True after a build with frameBuilding; checkTextureSets skips mesh compilation then, and
	 * sortLights refreshes visibility only in this mode.
	 */
	boolean buildingFrame = false;
	boolean dirtyFlag = false;
	boolean drawUnsorted = true;
	boolean forcedVisible = false;
	int lastFrame = -1;
	boolean needsUpdate = true;
    /**
     * maxLights rows of seven floats each, filled by sortLights.
     */
    transient float[][] lightCache = null;
	boolean built = false;
    transient MeshCache meshCache = null;
	boolean pinned = false;
	/**
	 * When set, render takes faces from the parent's list, and sortLights marks the parent dirty
	 * after refreshing this object.
	 */
	Object3D parent = null;
    /**
     * Copy of the object-to-world matrix that render takes before the camera is applied.
     */
    Matrix transformSnapshot = new Matrix();
    /**
     * localTransform supplies rotation when hasRotation is off. Row 3 of worldTransform and of
     * viewTransform each add a translation, and cacheTransform is render's working matrix.
     */
    private Matrix localTransform = new Matrix();
    private Matrix worldTransform = new Matrix();
    private Matrix viewTransform = new Matrix();
    private Matrix cameraRotation = new Matrix();
    private Matrix cacheTransform = new Matrix();

	/**
	 * Returns a shared scratch matrix, so a caller must finish with a slot before any other use of
	 * the same slot. Pools for other threads are kept per thread id. When a fourth thread asks
	 * while three pools exist, the map is cleared first: threads A, B and C have pools, D arrives,
	 * the size 3 exceeds 2, all are dropped and only D's pool remains.
	 */
	private static synchronized Matrix getPooledMatrix(int poolIndex) {
		if (World.renderThread == null || Thread.currentThread() == World.renderThread) {
            if (matrixPool == null) {
                matrixPool = new Matrix[6];
                matrixPool[0] = new Matrix();
                matrixPool[1] = new Matrix();
                matrixPool[2] = new Matrix();
                matrixPool[3] = new Matrix();
                matrixPool[4] = new Matrix();
                matrixPool[5] = new Matrix();
            }

			return matrixPool[poolIndex];
		} else {
			if (matrixPoolByThread == null) {
                Logger.info("Creating new matrix cache!");
				matrixPoolByThread = new HashMap<>();
			}

			Long threadId = Thread.currentThread().getId();
			Matrix[] threadPool = matrixPoolByThread.get(threadId);
			if (threadPool == null) {
				if (matrixPoolByThread.size() > 2) {
                    Logger.info("Clearing matrix cache!");
					matrixPoolByThread.clear();
				}

				threadPool = new Matrix[6];
				threadPool[0] = new Matrix();
				threadPool[1] = new Matrix();
				threadPool[2] = new Matrix();
				threadPool[3] = new Matrix();
				threadPool[4] = new Matrix();
				threadPool[5] = new Matrix();
				matrixPoolByThread.put(threadId, threadPool);
			}

			return threadPool[poolIndex];
		}
	}

	/**
	 * Sizes the buffers from a polygon estimate. For 10 polygons, 10 * 3 + 8 = 38 slots: three
	 * points per triangle plus eight more, as many as the corners updateBounds appends. An
	 * argument of 0 or -1 builds a one-slot mesh with no PolygonData or polygonTextures.
	 */
	private void init(int maxPolygons) {
		if (maxPolygons != -1 && maxPolygons != 0) {
			int estimatedVertices = maxPolygons * 3 + 8;

            mesh = new Mesh(estimatedVertices);
            polygons = new PolygonData(estimatedVertices, mesh);
			polygonTextures = new int[maxPolygons];
		} else {
            mesh = new Mesh(1);
		}

        children = new Object3D[Config.maxChildren];
		childCount = 0;
        localTransform.setIdentity();
        worldTransform.setIdentity();
		viewTransform.setIdentity();

        translationX = 0;
        translationY = 0;
        translationZ = 0;
        positionX = 0;
        positionY = 0;
        positionZ = 0;

        // Numbers are handed out with no synchronisation, so objects created on different threads
        // at once could share one.
        objectNumber = objectCounter++;
        name = "object" + objectNumber;
        mesh.polygonCount = 0;
        hasRotation = false;
        boundsDirty = false;
        attachedToWorld = true;
        cacheMatrix = false;
        animation = null;
		// For 0, the appearance defaults below are skipped and keep Java defaults: visible and
		// receivesLight stay false, and renderSettings keeps its field initializer.
		if (maxPolygons != 0) {
            smoothShaded = false;
            transparency = 0;
            hasTransparency = false;
            visible = true;
            receivesLight = true;
            autoCollide = false;
            renderSettings = new RenderSettings();
            hasBoundingBox = false;
		}

        scale = 1;
	}

	/**
	 * Creates an object able to hold maxFaces triangles; 0 or -1 leaves it without polygon
	 * buffers.
	 */
	public Object3D(int maxFaces) {
		init(maxFaces);
	}

	/**
	 * Builds an object from flat xyz triples. Each three indices form a triangle, and texture
	 * coordinates are read per vertex at index * 2. Without indices, each run of three consecutive
	 * vertices is one triangle. The length checks only log and carry on.
	 */
	public Object3D(float[] coordinates, float[] normals, float[] textureCoords, int[] indices, int textureId) {
		if(indices == null && coordinates.length % 9 != 0) {
            Logger.log("Without indices, coordinates' length have to be a multiple of 9!", 0);
		}

		if(normals != null && normals.length != coordinates.length) {
            Logger.log("Lengths of normal and coordinates array have to be equal!", 0);
		}

		if(indices == null) {
			indices = new int[coordinates.length / 3];

			for(int i = 0; i < indices.length; i++) {
				indices[i] = i;
			}
		}

		// Capacity estimate from the index count. 30 indices and 300 coordinates give 16 polygons
		// and 100 vertices; since 116 is at least 100, no warning is logged and the capacity
		// becomes 100. With 3000 coordinates, 116 falls short of 1000, so the sparse warning is
		// logged and the capacity becomes 1000.
		int polygonCount = (indices.length + 3) / 2;
		int vertexCount = coordinates.length / 3;
		if (vertexCount > polygonCount) {
			polygonCount += 100;
			if (polygonCount < vertexCount) {
                Logger.log("Coordinate array is sparsely populated! Consider to pre-process it to save memory!", 1);
			}
			polygonCount = vertexCount;
		}

		init(polygonCount);

        mesh.vertexCount = 0;

		// Vertices are stored as given at their own index, with no merging of duplicates.
		for (int coord = 0; coord < coordinates.length; coord += 3) {
			int index = coord / 3;
            mesh.vertexX[index] = coordinates[coord];
            mesh.vertexY[index] = coordinates[coord + 1];
            mesh.vertexZ[index] = coordinates[coord + 2];
		}

        mesh.vertexCount = coordinates.length / 3;

		if(normals != null) {
			for (int i = 0; i < normals.length; i += 3) {
				int index = i / 3;
                mesh.normalX[index] = normals[i];
                mesh.normalY[index] = normals[i + 1];
                mesh.normalZ[index] = normals[i + 2];
			}

            // With normals supplied, buildWithOptions keeps them instead of calling calcNormals.
            mesh.hasNormals = true;
		}

		textureId = textureId == -1 ? 0 : textureId;

		// Every index gets its own point, so a vertex shared by two triangles has one point per
		// use, each carrying a texture coordinate copy.
		int pointIndex = 0;
		int facesCreated = 0;
		for(int i = 0; i < indices.length; i += 3) {
			for(int j = 0; j < 3; j++) {
				if (textureCoords != null) {
					float u = textureCoords[indices[i + j] * 2];
					float v = textureCoords[indices[i + j] * 2 + 1];
                    polygons.textureU[pointIndex] = u;
                    polygons.textureV[pointIndex] = v;
				}

                mesh.pointVertices[pointIndex] = indices[i + j];
                mesh.polygonPoints[facesCreated][j] = pointIndex;
                pointIndex++;
                mesh.pointCount++;
			}

			polygonTextures[facesCreated++] = textureId;
            mesh.polygonCount++;
		}

        mesh.compact();
	}

	private void ensureFaceList() {
		if (faceList == null) {
			faceList = new ArrayList<>(1);
		}
	}

	/**
	 * Returns an empty object with a one-slot mesh and no polygon buffers; because init skips the
	 * defaults for 0, it starts with visible false.
	 */
	public static Object3D create() {
		return new Object3D(0);
	}

	/**
	 * Appends all given objects into a new one. Capacity is the larger of the total polygons and
	 * total points / 3: sources with 100 polygons and 300 points and 50 polygons and 160 points
	 * give max(150, 153) = 153. Each array slot is set to null after copying, so the caller's
	 * array is emptied. Normals count as present only if every source had them, and the result is
	 * not built.
	 */
	public static Object3D merge(Object3D... objects) {
		boolean hasNormals = true;
		int polygonCount = 0;
		int maxPoints = 0;

		for (int i = 0; i < objects.length; i++) {
            polygonCount += objects[i].mesh.polygonCount;
            maxPoints += objects[i].mesh.pointCount;
		}

		int estimatedFaces = Math.max(polygonCount, maxPoints / 3);

		Object3D result = new Object3D(estimatedFaces);

		for (int i = 0; i < objects.length; i++) {
			hasNormals &= objects[i].mesh.hasNormals;
			objects[i].copyTo(result);
			objects[i] = null;
		}

        result.mesh.hasNormals = hasNormals;
		return result;
	}

	/**
	 * Multiplies transform in place, for each child in order, by a move by minus (pivot + view
	 * offset), the child's localTransform, and a move by pivot + world + view offset. It then
	 * recurses into the grandchildren. The recursion rewrites pool slot 2 too; each iteration
	 * resets it to identity first, so the loop survives that. The returned matrix is the same
	 * object that was passed in.
	 */
	private final Matrix transformChildren(Matrix transform) {
		Matrix tempTransform = getPooledMatrix(2);

		for(int i = 0; i < childCount; i++) {
			Object3D child = children[i];
            tempTransform.setIdentity();

			float[] viewTranslation = child.viewTransform.mat[3];
			float[] worldTranslation = child.worldTransform.mat[3];

			float viewX = viewTranslation[0];
			float viewY = viewTranslation[1];
			float viewZ = viewTranslation[2];

			// Row 3 holds the translation: points are row vectors multiplied as x*m00 + y*m10 +
			// z*m20 + m30, as projectPoint shows.
			float[] translation = tempTransform.mat[3];
			translation[0] = -child.translationX - viewX;
			translation[1] = -child.translationY - viewY;
			translation[2] = -child.translationZ - viewZ;

			transform.multiply(tempTransform);
			transform.multiply(child.localTransform);

			translation[0] = child.translationX + worldTranslation[0] + viewX;
			translation[1] = child.translationY + worldTranslation[1] + viewY;
			translation[2] = child.translationZ + worldTranslation[2] + viewZ;

			transform.multiply(tempTransform);

			if(child.childCount != 0) {
				transform = child.transformChildren(transform);
			}
		}

		return transform;
	}

	/**
	 * Child chain for objects with hasRotation. Slot 3 keeps the incoming matrix before
	 * transformChildren changes it in place. The chained result is moved to the origin and
	 * multiplied by its own rotation part, then by the incoming rotation part, moved back, and
	 * divided by scaleFactor times the scale. With scale 2 and one child of scale 1.5, scaleFactor
	 * is 3 and the divisor is 6.
	 */
	private final Matrix transformScaled(Matrix transform) {
		Matrix scalingMatrix = getPooledMatrix(3);
		scalingMatrix.setTo(transform);

		Matrix offsetMatrix = getPooledMatrix(4);

		Matrix localTransform = transformChildren(transform);
		Matrix scaledMatrix = getPooledMatrix(5);
		scaledMatrix.setTo(localTransform);

		float scaleFactor = scaleChildren(getScale());

		offsetMatrix.setIdentity();
		float offsetX = -localTransform.mat[3][0];
		float offsetY = -localTransform.mat[3][1];
		float offsetZ = -localTransform.mat[3][2];

        offsetMatrix.mat[3][0] = offsetX;
        offsetMatrix.mat[3][1] = offsetY;
        offsetMatrix.mat[3][2] = offsetZ;

		localTransform.multiply(offsetMatrix);
		scaledMatrix.copyTo(offsetMatrix);

		offsetMatrix.mat[3][0] = 0;
		offsetMatrix.mat[3][1] = 0;
		offsetMatrix.mat[3][2] = 0;
		offsetMatrix.mat[3][3] = 1;

		localTransform.multiply(offsetMatrix);

		scalingMatrix.mat[3][0] = 0;
		scalingMatrix.mat[3][1] = 0;
		scalingMatrix.mat[3][2] = 0;
		scalingMatrix.mat[3][3] = 1;

		localTransform.multiply(scalingMatrix);

		offsetMatrix.setIdentity();

        offsetMatrix.mat[3][0] = -offsetX;
        offsetMatrix.mat[3][1] = -offsetY;
        offsetMatrix.mat[3][2] = -offsetZ;

		localTransform.multiply(offsetMatrix);
		localTransform.scaleBy(1f / (scaleFactor * getScale()));

		return localTransform;
	}

	/**
	 * Multiplies the running value by every descendant's scale, depth first. Starting from 2 with
	 * children of scale 1.5 and 0.5, the result is 2 * 1.5 * 0.5 = 1.5.
	 */
	private final float scaleChildren(float scaleChildren) {
		for(int i = 0; i < childCount; i++) {
			Object3D child = children[i];
            scaleChildren *= child.getScale();

			if (child.childCount != 0) {
				scaleChildren = child.scaleChildren(scaleChildren);
			}
		}

		return scaleChildren;
	}

	/**
	 * Appends this object's data at the target's current counts, with no bounds checks, so the
	 * target must have room. Indices are shifted by those counts. If the target already has 10
	 * points, 6 vertices and 4 polygons, a source face (0,1,2) becomes polygon 4 with points
	 * (10,11,12), and a source point on vertex 3 maps to vertex 9.
	 */
	private final void copyTo(Object3D target) {
		int currentPointOffset = target.mesh.pointCount;
		int currentVertexOffset = target.mesh.vertexCount;
		int currentPolygonOffset = target.mesh.polygonCount;

		// Extra layer coordinates are copied only when the source has them; the target gets its
		// layer arrays and the higher levelCount.
		if (polygons != null && polygons.layerU != null) {
            target.textured = true;
            target.levelCount = Math.max(target.levelCount, levelCount);
            target.polygons.createLayers();

			for (int layer = 0; layer < Config.maxTextureLayers - 1; layer++) {
				float[] targetTextureLayerU = target.polygons.layerU[layer];
				float[] targetTextureLayerV = target.polygons.layerV[layer];

				float[] sourceTextureLayerU = polygons.layerU[layer];
				float[] sourceTextureLayerV = polygons.layerV[layer];

				for (int i = 0; i < mesh.pointCount; i++) {
					int newIndex = i + currentPointOffset;
                    targetTextureLayerU[newIndex] = sourceTextureLayerU[i];
                    targetTextureLayerV[newIndex] = sourceTextureLayerV[i];
                }
            }

        }

		if (uvIndexSets != null) {
			for (int layer = 0; layer < Config.maxTextureLayers - 1; layer++) {
				if (target.uvIndexSets == null) {
                    // The target's tables are sized to its polygonTextures length, so the target
                    // must have been created with polygon buffers.
                    target.uvIndexSets = new int[Config.maxTextureLayers - 1][target.polygonTextures.length];
                    target.uvIndexSetsV = new int[Config.maxTextureLayers - 1][target.polygonTextures.length];
				}

                System.arraycopy(uvIndexSets[layer], 0, target.uvIndexSets[layer], currentPolygonOffset, mesh.polygonCount);
                System.arraycopy(uvIndexSetsV[layer], 0, target.uvIndexSetsV[layer], currentPolygonOffset, mesh.polygonCount);
            }
		}

		if (polygons != null) {
			float[] targetU = target.polygons.textureU;
			float[] targetV = target.polygons.textureV;
			int[] targetIndices = target.mesh.pointVertices;

			float[] sourceU = polygons.textureU;
			float[] sourceV = polygons.textureV;
			int[] sourceIndices = mesh.pointVertices;

			// Point data: texture coordinates move by the point offset, vertex references by the
			// vertex offset.
			for (int i = 0; i < mesh.pointCount; i++) {
				int newIndex = i + currentPointOffset;
				targetU[newIndex] = sourceU[i];
				targetV[newIndex] = sourceV[i];
                targetIndices[newIndex] = sourceIndices[i] + currentVertexOffset;
            }
		}

		if(mesh != null) {
			int sourcePolygons = mesh.polygonCount;
			int[][] targetFaces = target.mesh.polygonPoints;
			int[][] sourceFaces = mesh.polygonPoints;

            for (int i = 0; i < sourcePolygons; i++) {
				int[] targetFace = targetFaces[i + currentPolygonOffset];
				int[] sourceFace = sourceFaces[i];
				targetFace[0] = sourceFace[0] + currentPointOffset;
				targetFace[1] = sourceFace[1] + currentPointOffset;
				targetFace[2] = sourceFace[2] + currentPointOffset;
			}

			int sourcePoints = mesh.vertexCount;
			// the bounding box corners are appended after the real vertices and are not copied
			int vertexCount = mesh.boundingBoxStart != 0 ? mesh.boundingBoxStart : sourcePoints;

			float[] targetVerticesX = target.mesh.vertexX;
			float[] targetVerticesY = target.mesh.vertexY;
			float[] targetVerticesZ = target.mesh.vertexZ;
			float[] targetNormalsX = target.mesh.normalX;
			float[] targetNormalsY = target.mesh.normalY;
			float[] targetNormalsZ = target.mesh.normalZ;

			float[] sourceVerticesX = mesh.vertexX;
			float[] sourceVerticesY = mesh.vertexY;
			float[] sourceVerticesZ = mesh.vertexZ;
			float[] sourceNormalsX = mesh.normalX;
			float[] sourceNormalsY = mesh.normalY;
			float[] sourceNormalsZ = mesh.normalZ;

			for(int i = 0; i < vertexCount; i++) {
				int newIndex = i + currentVertexOffset;
				targetVerticesX[newIndex] = sourceVerticesX[i];
				targetVerticesY[newIndex] = sourceVerticesY[i];
				targetVerticesZ[newIndex] = sourceVerticesZ[i];
				// Normals are copied even when the source has none computed; merge sets hasNormals
				// on the result afterwards.
				targetNormalsX[newIndex] = sourceNormalsX[i];
				targetNormalsY[newIndex] = sourceNormalsY[i];
				targetNormalsZ[newIndex] = sourceNormalsZ[i];
			}

			if(polygonTextures != null) {
				System.arraycopy(polygonTextures, 0, target.polygonTextures, currentPolygonOffset, sourcePolygons);
			}

            // Counts go up only after everything is written, so the offsets above stay constant
            // during the copy.
            target.mesh.polygonCount += mesh.polygonCount;
            target.mesh.vertexCount += vertexCount;
            target.mesh.pointCount += mesh.pointCount;
		}
	}

	/**
	 * When the world already holds an object under that name, the request is logged and the name
	 * is kept.
	 */
	public void setName(String name) {
        if (world != null && world.getObjectByName(name) != null) {
            Logger.log("Object with name '" + name + "' already exists!", 0);
        } else {
            this.name = name;
        }
    }

	public void setTranslation(Vector3 translation) {
		this.translationX = translation.x;
		this.translationY = translation.y;
		this.translationZ = translation.z;
	}

	public void setCollidable(boolean collidable) {
		this.autoCollide = collidable;
    }

	/**
	 * Keeps the caller's matrix object itself, so later changes to it affect this object directly.
	 */
	public void setLocalTransform(Matrix transform) {
		this.localTransform = transform;
	}

    public void setCameraTransform(Matrix cameraTransform) {
	    this.cameraTransform = cameraTransform;
    }

    /**
     * Stores the matrix as worldTransform, whose row 3 supplies the world offset in getTransform,
     * render and transformChildren.
     */
    public void setViewTransform(Matrix viewTransform) {
	    this.worldTransform = viewTransform;
    }

    /**
     * Any value of 0 or more turns transparency on and a negative value turns it off; with it on,
     * render sorts by depth instead of by texture.
     */
    public void setTransparency(int transparency) {
        this.transparency = transparency;
        hasTransparency = transparency >= 0;
    }

    public void setUserData(Object userData) {
	    this.userData = userData;
    }

	/**
	 * Requires the face list from buildWithFlags; before that faceList is null.
	 */
	final void addFace(RenderFace face) {
		faceList.add(face);
	}

	/**
	 * Compiles the mesh unless the object was built for frame updates, then, when enabled, checks
	 * whether all faces share one texture set. -111 marks a slot not yet seen. The first differing
	 * base id or layer id clears singleTextureSet. When one set is found, polygonTextures and each
	 * layer of uvIndexSets collapse to a single entry. markBuilt calls this only with a non-empty
	 * face list.
	 */
	void checkTextureSets() {
		built = false;
        frameBuilt = true;

		if (!buildingFrame && needsUpdate) {
            polygons.trim();
            mesh.compile(world, this);
        }

		if (faceList == null || !Config.detectSingleTextureSet) {
			return;
		}

        singleTextureSet = true;
        int[] textureSet = new int[(uvIndexSets != null ? uvIndexSets.length : 0) + 1];

		for (int i = 0; i < textureSet.length; i++) {
			textureSet[i] = -111;
		}

		for (RenderFace face : faceList) {
			int faceIndex = face.polygonIndex;
			int textureId = polygonTextures[faceIndex];

			if (textureId != textureSet[0] && textureSet[0] != -111) {
                singleTextureSet = false;
				break;
			}

			textureSet[0] = textureId;
			if(uvIndexSets != null) {
				for(int i = 0; i < uvIndexSets.length; i++) {
					if (textureSet[i + 1] != uvIndexSets[i][faceIndex] && textureSet[i + 1] != -111) {
                        singleTextureSet = false;
						break;
					}

					textureSet[i + 1] = uvIndexSets[i][faceIndex];
				}
			}
		}

		if (!singleTextureSet) {
            Logger.info("Object '" + this.getName() + "' uses multiple texture sets!");
            return;
		}

        Logger.info("Object '" + this.getName() + "' uses one texture set!");
        polygonTextures = new int[1];
        polygonTextures[0] = textureSet[0];

		if(uvIndexSets != null) {
            uvIndexSets = new int[uvIndexSets.length][1];

			for(int i = 0; i < uvIndexSets.length; i++) {
				uvIndexSets[i][0] = textureSet[i + 1];
			}
		}
	}

	/**
	 * Each overload in this chain forwards with defaults: mode 0, flag false, no index array and
	 * no TextureInfo.
	 */
	final int addTriangle(float x0, float y0, float z0, float uv0x, float uv0y, float x1, float y1, float z1, float uv1x, float uv1y, float x2, float y2, float z2, float uv2x, float uv2y, int textureId) {
		return addTriangleMapped(x0, y0, z0, uv0x, uv0y, x1, y1, z1, uv1x, uv1y, x2, y2, z2, uv2x, uv2y, textureId, 0, false);
	}

	final int addTriangleMapped(float x0, float y0, float z0, float uv0x, float uv0y, float x1, float y1, float z1, float uv1x, float uv1y, float x2, float y2, float z2, float uv2x, float uv2y, int textureId, int textureMode, boolean textureFlag) {
		return addTriangleTextured(x0, y0, z0, uv0x, uv0y, x1, y1, z1, uv1x, uv1y, x2, y2, z2, uv2x, uv2y, textureId, textureMode, textureFlag, null);
	}

	/**
	 * resultIndices is both input and output: when frozen it supplies the vertex indices, and
	 * afterwards it receives the three indices used.
	 */
	final int addTriangleTextured(float x0, float y0, float z0, float uv0x, float uv0y, float x1, float y1, float z1, float uv1x, float uv1y, float x2, float y2, float z2, float uv2x, float uv2y, int textureId, int textureMode, boolean textureFlag, int[] resultIndices) {
		return addTriangleFull(x0, y0, z0, uv0x, uv0y, x1, y1, z1, uv1x, uv1y, x2, y2, z2, uv2x, uv2y, textureId, textureMode, textureFlag, resultIndices, null);
	}

	/**
	 * Adds one triangle and returns the index of the last counted polygon. That is the new one, or
	 * the previous one (-1 if none) when the triangle is degenerate or does not fit. A TextureInfo
	 * overrides the given coordinates and texture with its layer 0 entries, and its later layers
	 * go to the layer tables. An array overflow is caught and logged, so writes made before it
	 * stay.
	 */
	final int addTriangleFull(float x0, float y0, float z0, float uv0x, float uv0y, float x1, float y1, float z1, float uv1x, float uv1y, float x2, float y2, float z2, float uv2x, float uv2y, int textureId, int textureMode, boolean textureFlag, int[] resultIndices, TextureInfo uvDataBuffer) {
		try {
			if (uvDataBuffer != null) {
				// The first multi-layer TextureInfo allocates the layer tables with -1 (no
				// texture) for every polygon and turns on layered coordinates.
				if(uvIndexSets == null && uvDataBuffer.layerCount > 1) {
                    uvIndexSets = new int[Config.maxTextureLayers - 1][polygonTextures.length];
                    uvIndexSetsV = new int[Config.maxTextureLayers - 1][polygonTextures.length];
					for(int j = 0; j < polygonTextures.length; j++) {
						for(int i = 0; i < Config.maxTextureLayers - 1; i++) {
							uvIndexSets[i][j] = -1;
						}
					}

                    polygons.createLayers();
                    textured = true;
				}

                uv0x = uvDataBuffer.firstU[0];
                uv0y = uvDataBuffer.firstV[0];
                uv1x = uvDataBuffer.secondU[0];
                uv1y = uvDataBuffer.secondV[0];
                uv2x = uvDataBuffer.thirdU[0];
                uv2y = uvDataBuffer.thirdV[0];
				textureId = uvDataBuffer.textureIds[0];

				if (levelCount < uvDataBuffer.layerCount)
					levelCount = uvDataBuffer.layerCount;
			}

			boolean layeredMode = textured && uvDataBuffer != null;
			int textureIdx = (textureId == -1) ? 0 : textureId;

			int v0;

			// Needs room for three more points with one to spare: with maxPoints 38, a pointCount
			// of 34 fits, but 35 is rejected since 35 + 3 is not below 38.
			if (mesh.pointCount + 3 < mesh.maxPoints) {
				int faceIndex = mesh.polygonCount;

				// Unless frozen, an existing vertex at the same position is reused; -1 means none
				// was found or given, so a new vertex is added.
				v0 = !frozen ? polygons.findVertex(x0, y0, z0) : resultIndices != null ? resultIndices[0] : -1;
				if (v0 == -1) {
					v0 = polygons.addVertex(x0, y0, z0);
				}

                mesh.pointVertices[mesh.pointCount] = v0;

				if (layeredMode) {
					for (int layer = 0; layer < uvDataBuffer.layerCount - 1; layer++) {
                        polygons.layerU[layer][mesh.pointCount] = uvDataBuffer.firstU[layer + 1];
                        polygons.layerV[layer][mesh.pointCount] = uvDataBuffer.firstV[layer + 1];
					}
				}

                polygons.textureU[mesh.pointCount] = uv0x;
                polygons.textureV[mesh.pointCount] = uv0y;

                mesh.pointCount++;
                mesh.polygonPoints[faceIndex][0] = mesh.pointCount - 1;

				int v1 = !frozen ? polygons.findVertex(x1, y1, z1) : resultIndices != null ? resultIndices[1] : -1;
				if (v1 == -1) {
					v1 = polygons.addVertex(x1, y1, z1);
				}

                mesh.pointVertices[mesh.pointCount] = v1;

				if (layeredMode) {
					for (int layer = 0; layer < uvDataBuffer.layerCount - 1; layer++) {
                        polygons.layerU[layer][mesh.pointCount] = uvDataBuffer.secondU[layer + 1];
                        polygons.layerV[layer][mesh.pointCount] = uvDataBuffer.secondV[layer + 1];
					}
				}

                polygons.textureU[mesh.pointCount] = uv1x;
                polygons.textureV[mesh.pointCount] = uv1y;

                mesh.pointCount++;
                mesh.polygonPoints[faceIndex][1] = mesh.pointCount - 1;

				int v2 = !frozen ? polygons.findVertex(x2, y2, z2) : resultIndices != null ? resultIndices[2] : -1;
				if (v2 == -1) {
					v2 = polygons.addVertex(x2, y2, z2);
				}

                mesh.pointVertices[mesh.pointCount] = v2;

				if (layeredMode) {
					for (int layer = 0; layer < uvDataBuffer.layerCount - 1; layer++) {
                        polygons.layerU[layer][mesh.pointCount] = uvDataBuffer.thirdU[layer + 1];
                        polygons.layerV[layer][mesh.pointCount] = uvDataBuffer.thirdV[layer + 1];
					}
				}

                polygons.textureU[mesh.pointCount] = uv2x;
                polygons.textureV[mesh.pointCount] = uv2y;

                mesh.pointCount++;

				if (resultIndices != null) {
					resultIndices[0] = v0;
					resultIndices[1] = v1;
					resultIndices[2] = v2;
				}

				// degenerate triangles keep their points but are not counted as polygons
				if(v2 != v0 && v2 != v1 && v1 != v0) {
					// The points of a degenerate triangle stay written, but polygonCount does not
					// grow, so the next triangle overwrites that polygon row.
					if(v2 < minVertexIndex) {
						minVertexIndex = v2;
					}
					if(v1 < minVertexIndex) {
						minVertexIndex = v1;
					}
					if(v0 < minVertexIndex) {
						minVertexIndex = v0;
					}
					if(v2 > maxVertexIndex) {
						maxVertexIndex = v2;
					}
					if(v1 > maxVertexIndex) {
						maxVertexIndex = v1;
					}
					if(v0 > maxVertexIndex) {
						maxVertexIndex = v0;
					}

                    mesh.polygonPoints[faceIndex][2] = mesh.pointCount - 1;
					polygonTextures[faceIndex] = textureIdx;
					if (layeredMode) {
						for (int layer = 0; layer < uvDataBuffer.layerCount - 1; layer++) {
                            uvIndexSets[layer][faceIndex] = uvDataBuffer.textureIds[layer + 1];
                            uvIndexSetsV[layer][faceIndex] = uvDataBuffer.modes[layer + 1];
						}
					}

                    mesh.polygonCount++;
				}
			} else {
                Logger.log("Polygon index out of range - object is too large!", 0);
			}
		} catch (ArrayIndexOutOfBoundsException aioobe) {
            Logger.log("Polygon index out of range - object is too large!", 0);
		}

		return mesh.polygonCount - 1;
	}

	/**
	 * Applies one TextureInfo to every polygon. A base id of -1 is logged and leaves the base ids
	 * unchanged. Each extra layer gets its id and mode on all polygons, and its coordinate arrays
	 * start as a copy of the base coordinates. Objects without polygonTextures are ignored.
	 */
	public void setTexture(TextureInfo data) {
        textureSetIndex = -1;
		if(polygonTextures != null) {
            polygons.textureData = data;
			if (data.layerCount > 1) {
				if(uvIndexSets == null) {
                    uvIndexSets = new int[Config.maxTextureLayers - 1][polygonTextures.length];
                    uvIndexSetsV = new int[Config.maxTextureLayers - 1][polygonTextures.length];
					for(int j = 0; j < polygonTextures.length; j++) {
						for(int i = 0; i < Config.maxTextureLayers - 1; i++) {
							uvIndexSets[i][j] = -1;
						}
					}
				}

                polygons.createLayers();
                textured = true;
            } else {
                textured = false;
            }

			int textureId = data.textureIds[0];
			if(textureId != -1) {
				for(int i = 0; i < polygonTextures.length; i++) {
					polygonTextures[i] = textureId;
				}
			} else {
                Logger.log("Tried to set an undefined texture!", 0);
			}

			for(int k = 1; k < data.layerCount; k++) {
				textureId = data.textureIds[k];
				int textureIdV = data.modes[k];
				int[] textureUVu = uvIndexSets[k-1];
				int[] textureUVv = uvIndexSetsV[k-1];

				if(uvIndexSetsV.length != uvIndexSets.length) {
					for (int i = 0; i < mesh.polygonCount; i++) {
						textureUVv[i] = textureIdV;
					}

					for (int i = 0; i < polygonTextures.length; i++) {
						textureUVu[i] = textureId;
					}
				} else {
					for (int i = 0; i < mesh.polygonCount; i++) {
						textureUVv[i] = textureIdV;
						textureUVu[i] = textureId;
					}
				}

				float[] textureU = polygons.layerU[k-1];
				float[] textureV = polygons.layerV[k-1];
				for (int i = 0; i < polygons.textureU.length; i++) {
					textureU[i] = polygons.textureU[i];
					textureV[i] = polygons.textureV[i];
				}
			}

			levelCount = data.layerCount;
		}
	}

	/**
	 * Adds a triangle from existing vertex indices with texture 0. Unlike addTriangleFull, it
	 * neither searches vertices nor skips degenerate triangles; the return value follows the same
	 * rule.
	 */
	final int addVertices(int vx, float u0, float v0, int vy, float u1, float v1, int vz, float u2, float v2) {
		if(mesh.pointCount + 3 < mesh.maxPoints) {
			int polygonId = mesh.polygonCount;

            mesh.pointVertices[mesh.pointCount] = vx;
            polygons.textureU[mesh.pointCount] = u0;
            polygons.textureV[mesh.pointCount] = v0;
            mesh.pointCount++;
            mesh.polygonPoints[polygonId][0] = mesh.pointCount - 1;

            mesh.pointVertices[mesh.pointCount] = vy;
            polygons.textureU[mesh.pointCount] = u1;
            polygons.textureV[mesh.pointCount] = v1;
            mesh.pointCount++;

            mesh.polygonPoints[polygonId][1] = mesh.pointCount - 1;

            mesh.pointVertices[mesh.pointCount] = vz;
            polygons.textureU[mesh.pointCount] = u2;
            polygons.textureV[mesh.pointCount] = v2;
            mesh.pointCount++;
			if(vz < minVertexIndex) {
				minVertexIndex = vz;
			}
			if(vy < minVertexIndex) {
				minVertexIndex = vy;
			}
			if(vx < minVertexIndex) {
				minVertexIndex = vx;
			}
			if(vz > maxVertexIndex) {
				maxVertexIndex = vz;
			}
			if(vy > maxVertexIndex) {
				maxVertexIndex = vy;
			}
			if(vx > maxVertexIndex) {
				maxVertexIndex = vx;
			}

            mesh.polygonPoints[polygonId][2] = mesh.pointCount - 1;
			polygonTextures[polygonId] = 0;
            mesh.polygonCount++;
		} else {
            Logger.log("Polygon index out of range - object is too large!", 0);
		}

		return mesh.polygonCount - 1;
	}

	/**
	 * null removes the animation. Otherwise it is bound only if it has key frames and its first
	 * frame is null or matches the mesh vertex count. With 120 mesh vertices, a 120-vertex frame
	 * is bound, while a 118-vertex frame is logged and leaves the previous animation in place.
	 */
	public void setAnimation(Animation animation) {
		if (animation == null) {
			this.animation = null;
			return;
		}

		if (builtOnce && !buildingFrame) {
            Logger.log("You are adding an Animation to an Object3D that has already been build in static mode. Consider to use { calcNormals(); calcBoundingBox(); } instead of build() and call build() only after the animation has been set.", 1);
		}

        String message = "This Animation is empty!";
        if (animation.keyFrameCount != 0) {
			if (animation.keyFrames[0] == null || animation.keyFrames[0].vertexCount == mesh.vertexCount) {
				this.animation = animation;
				animation.bind(this);
				return;
			}

			message = "The sizes of the Animation's Meshes (" + animation.keyFrames[0].vertexCount + ") and the object's Mesh (" + mesh.vertexCount + ") don't match!";
		}

        Logger.log(message, 0);
	}

    /**
     * the 8 corners are appended as vertices from boundingBoxStart to boundingBoxEnd. Earlier
     * corners are cut off first, and hasBoundingBox enables the frustum test in render.
     */
    public void updateBounds(float minX, float maxX, float minY, float maxY, float minZ, float maxZ) {
		// drop the corners of a previous bounding box before adding the new ones
		if (mesh.boundingBoxStart != 0) {
            mesh.vertexCount = mesh.boundingBoxStart;
            mesh.boundingBoxStart = 0;
            mesh.boundingBoxEnd = 0;
        }

		// Objects without PolygonData get no corners, and hasBoundingBox keeps its value.
		if (polygons != null) {
            mesh.boundingBoxStart = polygons.addVertex(minX, minY, minZ);
            polygons.addVertex(minX, minY, maxZ);
            polygons.addVertex(maxX, minY, minZ);
            polygons.addVertex(maxX, minY, maxZ);
            polygons.addVertex(maxX, maxY, minZ);
            polygons.addVertex(maxX, maxY, maxZ);
            polygons.addVertex(minX, maxY, minZ);
            mesh.boundingBoxEnd = polygons.addVertex(minX, maxY, maxZ);
            hasBoundingBox = true;
		}
	}

	/**
	 * Builds the object-to-world matrix into output, allocating one when null. Translation (1,0,0)
	 * with world offset (5,0,0) and an identity rotation gives row 3 = -1, then -1 + (1 + 5) = 5.
	 * While cacheMatrix is on and a result is stored, later changes to translation or rotation are
	 * not seen, because the stored copy is returned instead.
	 */
	public Matrix getTransform(Matrix output) {
		if (output == null) {
			output = new Matrix();
		}

		Matrix calculatedTransform = cachedTransform;
		if (!cacheMatrix || calculatedTransform == null) {
			output.setIdentity();

			Matrix offsetTransform = getPooledMatrix(0);
			offsetTransform.setIdentity();

			float[] translation = output.mat[3];
			float[] worldTranslation = worldTransform.mat[3];
			float[] viewTranslation = viewTransform.mat[3];

			translation[0] = -translationX;
			translation[1] = -translationY;
			translation[2] = -translationZ;

			float[] offset = offsetTransform.mat[3];
			offset[0] = translationX + worldTranslation[0] + viewTranslation[0];
			offset[1] = translationY + worldTranslation[1] + viewTranslation[1];
			offset[2] = translationZ + worldTranslation[2] + viewTranslation[2];

			Matrix rotationMatrix = localTransform;
			// with rotation set, the rotation is taken from cameraRotation, which render replaces
			// with the camera rotation, and scaled by this object's scale.
			if (hasRotation) {
				rotationMatrix = getPooledMatrix(1);
				cameraRotation.copyRotationTo(rotationMatrix);
				rotationMatrix.scaleBy(scale);
			}

			output.multiply(rotationMatrix);
			output.multiply(offsetTransform);

			if (childCount != 0) {
				if (hasRotation) {
					calculatedTransform = transformScaled(output);
				} else {
					calculatedTransform = transformChildren(output);
				}
			} else {
				calculatedTransform = output;
			}

			// A stored result is kept as a separate matrix, since output belongs to the caller and
			// may be changed later.
			if (cacheMatrix) {
				if (pendingTransform != null) {
					cachedTransform = pendingTransform;
					pendingTransform = null;
					cachedTransform.setTo(calculatedTransform);
				} else {
					cachedTransform = calculatedTransform.cloneMatrix();
				}
			}

			// The chain helpers multiply output in place and return it, so the copy below runs
			// only when the result comes from the cache.
			if (output == calculatedTransform) {
				return output;
			}
		}

        output.setTo(calculatedTransform);
		return output;
	}

	/**
	 * True once setTexture has stored a TextureInfo; needs polygon buffers.
	 */
	public boolean hasTexture() {
		return this.polygons.textureData != null;
	}

	boolean hasFaces() {
		return faceList != null && faceList.size() > 0;
	}

	/**
	 * Checks only polygon 0 in each extra layer. With levelCount 3 and layer ids {-1, 7} where
	 * texture 7 is active, layer 1 is skipped and the result is index 2 and true. The answer is
	 * cached in textureSetIndex.
	 */
	boolean usesMultipleTextures() {
		if (textureSetIndex > 0) {
			return true;
		} else if(textureSetIndex < 0) {
			if(uvIndexSets == null) {
				textureSetIndex = 0;
				return false;
			}

			TextureManager textureManager = TextureManager.getInstance();

			for(int i = 1; i < levelCount; i++) {
				int textureId = uvIndexSets[i-1][0];
				if (textureId == -1) {
					continue;
				}

				Texture texture = textureManager.getTextureById(textureId);
				if (texture != null && texture.active) {
					textureSetIndex = i;
					return true;
				}
			}

			textureSetIndex = 0;
		}

		return false;
	}

	final void sortLights() {
		// world must be set even when detached, since visibilityList is read from it.
		LightList lights = !attachedToWorld ? NO_LIGHTS : world.lights;

		int lightCount = lights.count;
		VisibilityList visibilityList = world.visibilityList;

		if (lightCache == null) {
            lightCache = new float[maxLights][7];
		}

		float[][] cache = lightCache;
		// -9999 in slot 0 marks an unused entry. Only the first lightLimit entries are overwritten
		// below, so the rest keep this mark.
		cache[0][0] = -9999;
		cache[1][0] = -9999;
		cache[2][0] = -9999;
		cache[3][0] = -9999;
		cache[4][0] = -9999;
		cache[5][0] = -9999;
		cache[6][0] = -9999;
		cache[7][0] = -9999;

		float[] lightX = lights.posX;
		float[] lightY = lights.posY;
		float[] lightZ = lights.posZ;

		if(attachedToWorld && lightCount > 0) {
			ArrayList<float[]> distances = sortDistances;
			distances.clear();

			// Rows are indexed by light number, so they must cover every light in the world.
			if(distanceBuffers.length < lightCount) {
				distanceBuffers = new float[lightCount][2];
			}

			float maxDistanceSquared = Config.lightDiscardDistance * Config.lightDiscardDistance;
			int fixedDistanceLights = 0;
			Vector3 objectPosition = null;

			for (int i = 0; i < lightCount; i++) {
				if (!lights.enabled[i]) {
					continue;
				}

				// The origin is projected only once, and only when at least one light is enabled.
				if (objectPosition == null) {
					projectOrigin(scratchPoint);
					objectPosition = scratchPoint;
				}

				float fixedDistance = lights.fixedDistance[i];
				float distance = 0;

				// A fixed distance of -1 means the measured distance is used. Any other value is
				// squared and used instead, and it switches the list below to ordered insertion.
				if (fixedDistance == -1) {
					float dx = objectPosition.x - lightX[i];
					float dy = objectPosition.y - lightY[i];
					float dz = objectPosition.z - lightZ[i];
					distance = dx * dx + dy * dy + dz * dz;
				} else {
					fixedDistanceLights++;
					distance = fixedDistance * fixedDistance;
				}

				float range = lights.ranges[i];
				// Range 100 and squared distance 12000 exceed 10000, so with a non-negative range
				// the light is skipped. With a negative range it is skipped only if a discard
				// distance is set and reached.
				if (distance > range * range
						&& (lights.ranges[i] >= 0 || Config.lightDiscardDistance >= 0 && maxDistanceSquared <= distance)) {
					continue;
				}

				float[] distanceData = distanceBuffers[i];
				boolean inserted = false;

				// keep the list ordered by distance once more entries than fit are possible
				if (lightCount > maxLights || fixedDistanceLights > 0) {
					int limit = distances.size();
					// once the list is longer than maxLights, only the first maxLights
					// entries are searched. A light farther than all of them is dropped rather
					// than appended, because inserted is already true.
					if (limit > maxLights) {
						limit = maxLights;
						inserted = true;
					}

					// Above four entries, the search starts at the middle when the light is
					// farther than the middle entry: with 6 entries, the search starts at index 3.
					int startIndex = limit > 4 ? (distance > distances.get(limit / 2)[0] ? limit / 2 : 0) : 0;

					for (int j = startIndex; j < limit; j++) {
						if (distance < distances.get(j)[0]) {
							distanceData[0] = distance;
							distanceData[1] = i;
							distances.add(j, distanceData);
							inserted = true;
							break;
						}
					}
				}

				if (!inserted) {
					distanceData[0] = distance;
					distanceData[1] = i;
					distances.add(distanceData);
				}
			}

			// When no reordering was needed, entries stay in light index order, so this takes the
			// first enabled lights in range.
			int lightLimit = maxLights;
			if (lightLimit > distances.size()) {
				lightLimit = distances.size();
			}

			for(int i = 0; i < lightLimit; i++) {
				int lightIndex = (int)distances.get(i)[1];

				// Negative attenuations other than -1 fall back to the configured default when
				// that option is on.
				float attenuation = lights.getAttenuation(lightIndex);
				if (attenuation != -1 && attenuation < 0 && Config.useDefaultAttenuation) {
					attenuation = Config.defaultAttenuation;
				}

				float[] cacheEntry = lightCache[i];
				// each entry holds attenuation, then eye x with y and z negated, then the colour
				// channels in the order red, green, blue, each scaled to 0..1 (255 becomes 1.0).
				cacheEntry[0] = attenuation;
				cacheEntry[1] = lights.eyeX[lightIndex];
				cacheEntry[2] = -lights.eyeY[lightIndex];
				cacheEntry[3] = -lights.eyeZ[lightIndex];
				cacheEntry[4] = lights.red[lightIndex] / 255f;
				cacheEntry[5] = lights.green[lightIndex] / 255f;
				cacheEntry[6] = lights.blue[lightIndex] / 255f;
			}
		}

		List<VertexAttributes> vertexAttributes = mesh.vertexAttributes;

		if (vertexAttributes != null && buildingFrame) {
			// Only the first modified attribute is cleared per call, because the loop stops there.
			for (int i = 0; i < vertexAttributes.size(); i++) {
				VertexAttributes attributes = vertexAttributes.get(i);

				if (attributes.modified) {
					attributes.modified = false;
					dirtyFlag = true;
					break;
				}
			}
		}

		// dirtyFlag is not cleared here, so the refresh repeats on later calls until something
		// else resets it.
		if (buildingFrame && dirtyFlag) {
			visibilityList.refresh(this);

			if (parent != null) {
				parent.dirtyFlag = true;
			}
		}

		if(buildingFrame && parent != null && parent.dirtyFlag) {
			visibilityList.refresh(parent);
		}
	}

	public boolean isVisible() {
		return visible;
	}

	/**
	 * Transforms a model point by getTransform and writes it to either output or to both;
	 * transformMatrix receives the transform, or a new one is made when it is null.
	 */
	final void projectPoint(float x, float y, float z, Vector3 vector, float[] outPoint, Matrix transformMatrix) {
		float[][] transform = getTransform(transformMatrix).mat;

		float m00 = transform[0][0];
		float m10 = transform[1][0];
		float m11 = transform[1][1];
		float m21 = transform[2][1];
		float m20 = transform[2][0];
		float m01 = transform[0][1];
		float m22 = transform[2][2];
		float m12 = transform[1][2];
		float m02 = transform[0][2];

		float m30 = transform[3][0];
		float m31 = transform[3][1];
		float m32 = transform[3][2];

		float transformedX = m00 * x + m10 * y + m20 * z + m30;
		float transformedY = m01 * x + m11 * y + m21 * z + m31;
		float transformedZ = m02 * x + m12 * y + m22 * z + m32;

		if (vector != null) {
			vector.x = transformedX;
			vector.y = transformedY;
			vector.z = transformedZ;
		}

		if (outPoint != null) {
			outPoint[0] = transformedX;
			outPoint[1] = transformedY;
			outPoint[2] = transformedZ;
		}
	}

	/**
	 * Uses the shared static sharedMatrix as scratch, so calls from several objects overwrite one
	 * another's transform.
	 */
	private void projectOrigin(Vector3 point) {
		projectPoint(positionX, positionY, positionZ, point, null, sharedMatrix);
	}

	/**
	 * The bounds come back as minX, maxX, minY, maxY, minZ, maxZ, and the lock on mesh covers both
	 * computing and appending them.
	 */
	public void updateTransform() {
		synchronized (mesh) {
            float[] bounds = mesh.calcBoundingBox();

            updateBounds(bounds[0], bounds[1], bounds[2], bounds[3], bounds[4], bounds[5]);
		}
	}

	/**
	 * Puts position at the mesh centre and, unless fixedPosition is set, also moves the pivot
	 * there.
	 */
	public void updateTransformFromState() {
		Vector3 centerPoint = mesh.calcCenter();
		if (!fixedPosition) {
            translationX = centerPoint.x;
            translationY = centerPoint.y;
            translationZ = centerPoint.z;
		}

        positionX = centerPoint.x;
        positionY = centerPoint.y;
        positionZ = centerPoint.z;
    }

	public void build() {
		buildWithOptions(true);
	}

	public void resetMeshData() {
        mesh.calcNormals();
    }

	/**
	 * Zeroes the counts only; arrays, face list and flags stay as they are.
	 */
	public void reset() {
        mesh.boundingBoxStart = 0;
        mesh.boundingBoxEnd = 0;
        mesh.polygonCount = 0;
        mesh.vertexCount = 0;
        mesh.pointCount = 0;
    }

	/**
	 * Removes the world offset set through setViewTransform.
	 */
	public void clearTranslation() {
        worldTransform.setIdentity();
	}

	/**
	 * Without normals, it computes centre, bounding box and then normals. With normals, it keeps
	 * an existing bounding box. An animation, a vertex controller or a dynamic attribute routes to
	 * a frame build; otherwise buildGroups picks the static build, and false also leads to
	 * buildWithFlags(true, false). Exceptions are logged, not rethrown.
	 */
	public void buildWithOptions(boolean buildGroups) {
		try {
			boolean animated = false;
            builtOnce = true;
			if(!mesh.hasNormals) {
                updateTransformFromState();

                updateTransform();
                resetMeshData();
			} else {
                updateTransformFromState();

				if (mesh.boundingBoxStart != 0) {
                    hasBoundingBox = true;
				} else {
                    updateTransform();
				}
			}

			if (owner != null && owner.requiresTangents && !mesh.hasTangents) {
                mesh.calcTangents(polygons);
			}

			animated |= (animation != null || mesh.vertexController != null);

			if (!animated && mesh.vertexAttributes != null) {
				for (int i = 0; i < mesh.vertexAttributes.size() && !animated; i++) {
					animated |= mesh.vertexAttributes.get(i).isDynamic();
				}
			}

			if(!animated && buildGroups) {
                buildStatic();
			} else {
				buildWithFlags(true, buildGroups);
			}
		} catch (Exception e) {
            Logger.logException(e, 1);
            Logger.log("Couldn't build() object (" + name + ")! Check if the object is assigned to a world and if the TextureManager has all required textures loaded.", 0);
        }
    }

	public void buildStatic() {
		buildWithFlags(false, true);
	}

	/**
	 * Runs once per object; a second call returns at once. drawUnsorted becomes true when updates
	 * are on, there are no vertex attributes, and the build is per frame, apiLevel is at least 2,
	 * or there are at least 1000 polygons. A static build of 1500 polygons with no attributes
	 * gives true; other cases keep forcedVisible.
	 */
	public void buildWithFlags(boolean frameBuilding, boolean needsUpdateFlag) {
		if(faceList != null) {
			return;
		}

        buildingFrame = frameBuilding;

        boolean forcedVisibility = (frameBuilding
				|| RenderTarget.apiLevel >= 2
				|| mesh.polygonCount >= 1000) &&
				needsUpdateFlag &&
				(mesh.vertexAttributes == null ||
				mesh.vertexAttributes.size() == 0) ? true : forcedVisible;
        drawUnsorted = forcedVisibility;
        needsUpdate = needsUpdateFlag;

        lastFrame = -1;
		// Applies frame 0 so the buffers start from the animated pose.
		if (Config.animateOnBuild && animation != null && animation.applyOnBuild) {
			animation.animate(this, 0, 0);
		}

		ensureFaceList();
	}

    public void markBuilt() {
		if(faceList != null && faceList.size() > 0) {
			checkTextureSets();
		}

		built = true;
	}

	/**
	 * Composes the object matrix in cacheTransform, snapshots it, then applies the camera position
	 * and rotation. It culls against the frustum and, when visible, queues every face with a sort
	 * key. Returns true only when the object was culled.
	 */
	final boolean render(RenderTarget rendererState) {
		Camera camera = world.camera;

		float widthFactor = camera.fovFactorX;
		float heightFactor = camera.fovFactorY;
		float clipNear = Config.nearPlane;
		float clipFar = Config.farPlane;

		Matrix currentMatrix = cacheTransform;

		float[][] localFrustum = currentMatrix.mat;
        // Takes the camera's matrix object itself; later getTransform calls with hasRotation read
        // it from here.
        cameraRotation = camera.rotation;

		float[] zValues = mesh.vertexZ;
		float[] xValues = mesh.vertexX;
		float[] yValues = mesh.vertexY;

		// With caching on and no rotation, getTransform is reused; otherwise the same composition
		// is done inline with the shared static rotation matrix.
		if(cacheMatrix && !hasRotation) {
			getTransform(currentMatrix);
		} else {
			Matrix rotationMatrix = cachedMatrix;

            currentMatrix.setIdentity();

			float[] positionVector = localFrustum[3];
			float[] worldPosition = worldTransform.mat[3];
			float[] viewPosition = viewTransform.mat[3];

			positionVector[0] = -translationX;
			positionVector[1] = -translationY;
			positionVector[2] = -translationZ;

			Matrix baseTransform = localTransform;
			if (hasRotation) {
				if (rotationMatrix == null) {
					rotationMatrix = new Matrix();
                    cachedMatrix = rotationMatrix;
				}

				cameraRotation.copyTo(rotationMatrix);
				rotationMatrix.scaleBy(scale);
				baseTransform = rotationMatrix;
			}

			currentMatrix.multiply(baseTransform);

			currentMatrix.translate(
					translationX + worldPosition[0] + viewPosition[0],
					translationY + worldPosition[1] + viewPosition[1],
					translationZ + worldPosition[2] + viewPosition[2]);

			if (childCount != 0) {
				if (hasRotation) {
					currentMatrix = transformScaled(currentMatrix);
				} else {
					currentMatrix = transformChildren(currentMatrix);
				}
			}
		}

        transformSnapshot.setTo(currentMatrix);
		camera = world.camera;
		currentMatrix.translate(-camera.positionX, -camera.positionY, -camera.positionZ);
		currentMatrix.multiply(cameraRotation);

		float m00 = localFrustum[0][0];
		float m01 = localFrustum[0][1];
		float m02 = localFrustum[0][2];
		float m10 = localFrustum[1][0];
		float m11 = localFrustum[1][1];
		float m12 = localFrustum[1][2];
		float m20 = localFrustum[2][0];
		float m21 = localFrustum[2][1];
		float m22 = localFrustum[2][2];
		float m30 = localFrustum[3][0];
		float m31 = localFrustum[3][1];
		float m32 = localFrustum[3][2];

		if(physics != null) {
			physics.update();
			throw null;
		}

		boolean clipped;
		if (hasBoundingBox) {
			// test the bounding box corners (or the whole mesh) against the view frustum
			int startIndex = mesh.boundingBoxStart;
			int endIndex = mesh.boundingBoxEnd;
			// When the mesh has no more real vertices than box corners, the real vertices are
			// tested instead. With 4 real vertices and a box at 4..11, 4 <= 8, so vertices 0..3
			// are tested. With 100 real vertices, the corners 100..107 are tested.
			if (startIndex <= endIndex + 1 - startIndex) {
				endIndex = startIndex - 1;
				startIndex = 0;
			}

			int firstIndex = startIndex;
			int nearClipped = 0;
			int farClipped = 0;
			int leftClipped = 0;
			int rightClipped = 0;
			int topClipped = 0;
			int bottomClipped = 0;

			// The loop stops at the first vertex inside the frustum; the counts then fall short of
			// the total and the object is kept.
			for (int i = startIndex; i <= endIndex; i++) {
				float z = zValues[i];
				float x = xValues[i];
				float y = yValues[i];

				float tx = x * m00 + y * m10 + z * m20 + m30;
				float ty = x * m01 + y * m11 + z * m21 + m31;
				float tz = x * m02 + y * m12 + z * m22 + m32;

				boolean outside;
				if (tz < clipNear) {
					nearClipped++;
					outside = true;
				} else if (!(tz > clipFar)) {
					outside = false;
				} else {
					farClipped++;
					outside = true;
				}

				// Side planes widen with depth and move with the camera shift: at depth 10, width
				// factor 0.5 and shift 0, x must lie within -5..5.
				float scaledWidth = tz * widthFactor;
				float scaledW = camera.shiftX * scaledWidth;
				if (tx < -scaledWidth - scaledW) {
					leftClipped++;
					outside = true;
				} else if (tx > scaledWidth - scaledW) {
					rightClipped++;
					outside = true;
				}

				float scaledHeight = tz * heightFactor;
				float scaledH = camera.shiftY * scaledHeight;
				if (ty < -scaledHeight - scaledH) {
					topClipped++;
					outside = true;
				} else if (ty > scaledHeight - scaledH) {
					bottomClipped++;
					outside = true;
				}

				if (!outside) {
					break;
				}
			}

			// Culled only when every tested vertex lies outside the same single plane; vertices
			// outside different planes keep the object.
			int verticesCount = endIndex + 1 - firstIndex;
			clipped = bottomClipped == verticesCount || rightClipped == verticesCount || topClipped == verticesCount
					|| leftClipped == verticesCount || nearClipped == verticesCount || farClipped == verticesCount;
		} else {
			clipped = false;
		}

		if (!clipped) {
            VisibilityList renderer = world.visibilityList;
            int size = faceList.size();

			for (int i = 0; i < size; i++) {
				float distance = 0f;
                // With a parent, faces are read by index from the parent's list, so that list
                // needs at least as many entries as this one.
                ArrayList<RenderFace> faces = parent != null ? parent.faceList : faceList;
				RenderFace face = faces.get(i);

				if (!hasTransparency && Config.sortByTexture) {
					// sort key groups faces by texture, render group and parent
					int textureId = polygonTextures.length > 1
							? polygonTextures[face.polygonIndex]
							: polygonTextures[0];

					// Key for texture 3, owner sortOffset 2, parent number 7 and an animation:
					// 10003 + 2000 + (5 % 10) * 50 + 500 = 12753. Keys above 990000 are lowered by
					// 1000000.
					textureId += 10000;
					distance = textureId;
					if (owner != null) {
						distance += owner.sortOffset * 1000;
					}
					if (parent != null) {
						distance += (parent.objectNumber - 2) % 10 * 50;
					}
					if (animation != null) {
						distance += 500;
					}

					if (distance > 990000) {
						distance -= 1000000;
					}
				} else {
					// Camera-space depth of the object's position.
					distance = positionX * m02 + positionY * m12 + positionZ * m22 + m32;
				}

				renderer.add(this, distance, i, face);
			}

			return false;
		}

		return clipped;
	}

	/**
	 * Bakes the world and view matrices into the mesh and animation, then recomputes the bounds
	 * and lets the pivot follow the centre again. The matrices themselves are not reset here.
	 */
	public void refreshFromMatrix() {
		mesh.applyMatrices(worldTransform, viewTransform);
		if(animation != null) {
			animation.applyMatrices(worldTransform, viewTransform);
		}

		fixedPosition = false;
		updateTransform();
	}

	public float getScale() {
		return scale;
	}

	/**
	 * Returns the object's own group, else the world's default group, else null.
	 */
	RenderGroup resolveGroup() {
		RenderGroup group = owner;

		if (group == null && world != null && world.defaultGroup != null) {
			group = world.defaultGroup;
		}

		return group;
	}

	public Object getUserData() {
		return userData;
	}

    public RenderSettings getRenderSettings() {
            return renderSettings;
    }

	public PhysicsState getPhysics() {
		return physics;
	}

	public Outline getOutline() {
		if(outline == null) {
			outline = new Outline(this);
		}

		return outline;
	}

    /**
     * Returns a new vector each call, so changing it does not move the object.
     */
    public Vector3 getPosition() {
		return Vector3.create(positionX, positionY, positionZ);
	}

	/**
	 * An object numbered 5 gives index 3.
	 */
	public int getIndex() {
		return objectNumber - 2;
	}

	public Mesh getMeshData() {
		return mesh;
	}

	public String getName() {
		return name;
	}

	/**
	 * Stays on for the object's lifetime; only the vertex search in addTriangleFull reads it.
	 */
	public void freeze() {
		frozen = true;
	}

}

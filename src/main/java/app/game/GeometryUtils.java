/*
 * Static helpers for 2D geometry on Vector3 points, Vector2 values and plain float arrays, plus
 * parsing of level text into maps and arrays, time formatting and array growth. Shared state
 * shapes the call order: initKeyMaps must run before parseByType handles types 1, 3 or 4, because
 * the key maps stay null until then. splitString and splitFloats reuse the calling thread's pooled
 * list, and buildMeshData returns the single shared object map, which the next getSharedObjectMap
 * call clears. chainSegments and buildMeshData walk an open chain of edges with findEndpoints and
 * findUnvisitedEdge, marking used edges with -99 on a private copy so the caller's edges stay
 * unchanged.
 */
package app.game;

import com.badlogic.gdx.math.Vector2;
import app.data.ItemList;
import app.data.SafeMap;
import app.data.SpriteFrame;

public class GeometryUtils {
    // One list per thread: the loading thread parses a level while the bundle threads parse their lists.
    public static ThreadLocal<ItemList<String>> stringPool = ThreadLocal.withInitial(() -> new ItemList<>());
    /**
     * One map shared by every thread; getSharedObjectMap clears it on each call, so a map returned
     * by buildMeshData must be read before the next call.
     */
    public static SafeMap<Object, Object> objectPool = new SafeMap<>();
    /**
     * These four maps turn a line's position into a field name for fillMapByIndex; they stay null
     * until initKeyMaps runs.
     */
    public static SafeMap<Integer, String> commonKeys;
    public static SafeMap<Integer, String> meshKeys;
    public static SafeMap<Integer, String> textureKeys;
    public static SafeMap<Integer, String> edgeKeys;
    public static Vector2 originVector;

    /**
     * Uses atan2(y, x), so the result lies in (-180, 180]; for example (0, 1) gives 90.
     */
    public static float angleDeg(float x, float y) {
        return (float)Math.toDegrees(Math.atan2((double)y, (double)x));
    }

    // Edges whose first entry is -99 have already been visited.
    public static float[] findUnvisitedEdge(float[][] edges, int vertex) {
        float[][] edgeArray = edges;
        int count = edges.length;

        int index;
        for(index = 0; index < count; ++index) {
            float[] edge = edgeArray[index];
            // The -99 check comes first, so a visited edge is skipped even if its second entry
            // equals the vertex; the edge array itself is returned so the caller can mark it.
            if ((int)edge[0] != -99 && (edge[0] == (float)vertex || edge[1] == (float)vertex)) {
                return edge;
            }
        }

        return null;
    }

    /**
     * Divides by 60 and pads single digits: 125 gives 2, then "02"; 6000 gives "100" with no
     * padding.
     */
    public static String formatHours(int time) {
        time /= 60;
        String text;
        if (time < 10) {
            text = "0" + time;
        } else {
            text = "" + time;
        }

        return text;
    }

    /**
     * Compares squared distances using the first two values of each row; a later vertex replaces
     * the current one only when strictly closer, so ties keep the lower index and an empty array
     * returns 0.
     */
    public static int nearestVertex(float[][] vertices, Vector3 point) {
        int nearest = 0;

        for(int index = 0; index < vertices.length; ++index) {
            if (pointDistanceSquared(point, new Vector3(vertices[index][0], vertices[index][1])) < pointDistanceSquared(point, new Vector3(vertices[nearest][0], vertices[nearest][1]))) {
                nearest = index;
            }
        }

        return nearest;
    }

    /**
     * Sign of the cross product of (second - first) and (third - second): 0 means collinear, 1 and
     * 2 are the two turn directions. For (0,0), (1,0), (2,1) the cross is 0*1 - 1*1 = -1, giving
     * 2. The exact zero test means nearly collinear float inputs count as a turn.
     */
    public static int orientation(Vector3 first, Vector3 second, Vector3 third) {
        float cross = 0.0F + (second.posY - first.posY) * (third.posX - second.posX) - (second.posX - first.posX) * (third.posY - second.posY);
        return cross == 0.0F ? 0 : (cross > 0.0F ? 1 : 2);
    }

    /**
     * Rotates (x, y) about the origin by angle degrees; with +sin here and -sin in rotatedY,
     * origin (0,0), point (1,0) and angle 90 give roughly (0, -1).
     */
    public static float rotatedX(float originX, float originY, float x, float y, float angle) {
        return originX + (x - originX) * cosDegrees(angle) + (y - originY) * sinDegrees(angle);
    }

    public static float rotatedY(float originX, float originY, float x, float y, float angle) {
        return originY - (x - originX) * sinDegrees(angle) + (y - originY) * cosDegrees(angle);
    }

    /**
     * Scales the offset from the origin per axis before applying the same rotation as rotatedX and
     * rotatedY.
     */
    public static float scaledRotatedX(float originX, float originY, float x, float y, float angle, float scaleX, float scaleY) {
        return originX + (x - originX) * scaleX * cosDegrees(angle) + (y - originY) * scaleY * sinDegrees(angle);
    }

    public static float scaledRotatedY(float originX, float originY, float x, float y, float angle, float scaleX, float scaleY) {
        return originY - (x - originX) * scaleX * sinDegrees(angle) + (y - originY) * scaleY * cosDegrees(angle);
    }

    /**
     * Keeps the remainder after whole minutes and pads it: 125 gives 5, then "05".
     */
    public static String formatSeconds(int time) {
        time %= 60;
        return time / 10 == 0 ? "0" + time : "" + time;
    }

    public static float sinDegrees(float degrees) {
        return (float)Math.sin(Math.toRadians((double)degrees));
    }

    /**
     * Same computation as sinDegrees.
     */
    public static float sinDegreesAlt(float degrees) {
        return (float)Math.sin(Math.toRadians((double)degrees));
    }

    /**
     * Skips the square root, which is enough for comparisons such as those in nearestVertex.
     */
    public static float pointDistanceSquared(Vector3 first, Vector3 second) {
        return squaredDistance(first.posX, first.posY, second.posX, second.posY);
    }

    /**
     * For example 125 gives "02 : 05".
     */
    public static String formatTime(int time) {
        return formatHours(time) + " : " + formatSeconds(time);
    }

    /**
     * Splits on commas, trims, and reads the first two parts: "3, 4.5" gives {3, 4.5}; extra parts
     * are ignored, fewer than two throw ArrayIndexOutOfBoundsException, and text that is not a
     * number throws NumberFormatException.
     */
    public static float[] parseVector2(String text) {
        String[] parts = splitString(text, ",");
        return new float[]{Float.parseFloat(parts[0].trim()), Float.parseFloat(parts[1].trim())};
    }

    public static Vector2[] parseVector2Array(String[] texts) {
        Vector2[] vectors = new Vector2[texts.length];

        for(int index = 0; index < texts.length; ++index) {
            float[] values = parseVector2(texts[index]);
            vectors[index] = new Vector2(values[0], values[1]);
        }

        return vectors;
    }

    /**
     * With angle 0 this reduces to centerX + (viewX - centerX) / zoom, plus the camera offset:
     * width 800, zoom 2 and viewX 600 give 400 + 100 = 500 before the offset.
     */
    public static float viewToWorldX(float viewX) {
        return scaledRotatedX(GameManager.screenWidth / 2, GameManager.screenHeight / 2, viewX, 0.0F, 0.0F, 1.0F / GameManager.resources.getZoom(), 1.0F / GameManager.resources.getZoom()) + LevelManager.getInstance().cameraOffset.posX;
    }

    /**
     * Same mapping as viewToWorldX on the y axis; the x term drops out because sin(0) is 0.
     */
    public static float viewToWorldY(float viewY) {
        return scaledRotatedY(GameManager.screenWidth / 2, GameManager.screenHeight / 2, 0.0F, viewY, 0.0F, 1.0F / GameManager.resources.zoom, 1.0F / GameManager.resources.zoom) + LevelManager.getInstance().cameraOffset.posY;
    }

    /**
     * Counts positive minus negative cross products over every consecutive triple, wrapping around
     * the ends. More positive turns give -1, more negative give 1, and a balance or fewer than
     * three points give 0. The unit square (0,0), (1,0), (1,1), (0,1) has four crosses of +1, so
     * it returns -1.
     */
    public static int polygonWinding(float[][] points) {
        int count = points.length;
        if (count < 3) {
            return 0;
        } else {
            int turns = 0;
            byte none = 0;

            for(int current = 0; current < count; ++current) {
                int next = (current + 1) % count;
                int afterNext = (current + 2) % count;
                // The two products are computed in float and only then widened to double.
                double cross = (double)((points[next][0] - points[current][0]) * (points[afterNext][1] - points[next][1])) - (double)((points[next][1] - points[current][1]) * (points[afterNext][0] - points[next][0]));
                if (cross < 0.0D) {
                    --turns;
                } else if (cross > 0.0D) {
                    ++turns;
                }
            }

            short winding;
            resolve: {
                if (turns > 0) {
                    winding = -1;
                    break resolve;
                }

                winding = none;
                if (turns < 0) {
                    winding = 1;
                }
            }

            return winding;
        }
    }

    /**
     * Each call replaces all four maps with fresh ones. Each map lists field names in the order
     * their lines appear for one object type, since fillMapByIndex uses the line position as the
     * key.
     */
    public static void initKeyMaps() {
        commonKeys = new SafeMap<>();
        meshKeys = new SafeMap<>();
        textureKeys = new SafeMap<>();
        edgeKeys = new SafeMap<>();
        originVector = new Vector2();
        commonKeys.put(0, "type");
        commonKeys.put(1, "name");
        commonKeys.put(2, "position");
        commonKeys.put(3, "rotation");
        commonKeys.put(4, "scale");
        commonKeys.put(5, "bounds");
        commonKeys.put(6, "attributes");
        meshKeys.put(0, "type");
        meshKeys.put(1, "name");
        meshKeys.put(2, "position");
        meshKeys.put(3, "bounds");
        meshKeys.put(4, "vertices");
        meshKeys.put(5, "triangles");
        meshKeys.put(6, "uvs");
        meshKeys.put(7, "texture");
        meshKeys.put(8, "attributes");
        textureKeys.put(0, "type");
        textureKeys.put(1, "name");
        textureKeys.put(2, "position");
        textureKeys.put(3, "rotation");
        textureKeys.put(4, "scale");
        textureKeys.put(5, "texture");
        textureKeys.put(6, "attributes");
        textureKeys.put(7, "bounds");
        edgeKeys.put(0, "type");
        edgeKeys.put(1, "name");
        edgeKeys.put(2, "position");
        edgeKeys.put(3, "bounds");
        edgeKeys.put(4, "vertices");
        edgeKeys.put(5, "edges");
        edgeKeys.put(6, "attributes");
    }

    /**
     * Even-odd ray casting to the right of (x, y), with the polygon shifted by the offsets. For
     * the square (0,0), (2,0), (2,2), (0,2) and point (1,1), only the edge at x = 2 crosses to the
     * right, so there is one toggle and the point is inside.
     */
    public static boolean pointInPolygon(float x, float y, Vector3[] polygon, float offsetX, float offsetY) {
        boolean inside = false;
        int count = polygon.length;
        int previous = count - 1;

        boolean toggled;
        for(int current = 0; current < count; ++current) {
            float currentY = polygon[current].posY + offsetY;
            float previousY = polygon[previous].posY + offsetY;
            float currentX = polygon[current].posX + offsetX;
            float previousX = polygon[previous].posX + offsetX;
            toggled = inside;
            // The half-open y test counts a vertex shared by two edges only once, and it excludes
            // horizontal edges, so the division never has equal y values.
            if ((currentY <= y && y < previousY || previousY <= y && y < currentY) && x < (previousX - currentX) * (y - currentY) / (previousY - currentY) + currentX) {
                toggled = inside ^ true;
            }

            previous = current;
            inside = toggled;
        }

        return inside;
    }

    public static Vector2 addVectors(Vector2 first, Vector2 second) {
        return new Vector2(first.x + second.x, first.y + second.y);
    }

    // Orders the vertices along an open chain of edges, starting at the end with the smaller x.
    public static float[][] chainSegments(float[][] vertices, float[][] edges) {
        // Rows hold the caller's own vertex arrays, not copies; if the walk stops early, the
        // remaining rows stay {0, 0}.
        float[][] ordered = new float[vertices.length][2];
        // The edges are copied because visited edges get marked with -99 in place; only the first
        // two entries of each edge are kept.
        float[][] edgeCopy = new float[edges.length][2];

        for(int index = 0; index < edges.length; ++index) {
            edgeCopy[index][0] = edges[index][0];
            edgeCopy[index][1] = edges[index][1];
        }

        int[] endpoints = findEndpoints(edgeCopy);
        int current = endpoints[1];
        // On equal x the second endpoint is used. With vertices 0:(5,0), 1:(0,0), 2:(2,0) and
        // edges {0,2}, {2,1}, the endpoints are 0 and 1, so the walk starts at 1 and yields (0,0),
        // (2,0), (5,0).
        if (vertices[endpoints[0]][0] < vertices[endpoints[1]][0]) {
            current = endpoints[0];
        }

        int step = 0;

        while(true) {
            if (step >= vertices.length) {
                break;
            }

            ordered[step] = vertices[current];
            float[] edge = findUnvisitedEdge(edgeCopy, current);
            if (edge == null) {
                break;
            }

            // Moves to the edge's other end.
            current = (int)(edge[0] == (float)current ? edge[1] : edge[0]);
            // Marking edge[0] alone is enough, because findUnvisitedEdge tests that entry first.
            edge[0] = -99.0F;
            ++step;
        }

        return ordered;
    }

    /**
     * The key comes from the line's position and the value is the text after the first colon,
     * trimmed: "name: Rock" gives "Rock". A line with no colon keeps the whole line, because
     * indexOf returns -1 and the substring starts at 0.
     */
    public static void fillMapByIndex(String[] lines, SafeMap<String, String> target, SafeMap<Integer, String> keys) {
        for(int index = 0; index < lines.length; ++index) {
            target.put(keys.get(index), lines[index].substring(lines[index].indexOf(":") + 1).trim());
        }

    }

    /**
     * Walks the chain the same way as chainSegments but also records each visited original index.
     * With the example there, indices becomes {1, 2, 0}; any unvisited slots stay 0. The result is
     * the shared object map, so it is emptied by the next getSharedObjectMap call.
     */
    public static SafeMap<Object, Object> buildMeshData(float[][] vertices, float[][] edges) {
        int[] indices = new int[vertices.length];
        float[][] ordered = new float[vertices.length][2];
        float[][] edgeCopy = new float[edges.length][2];

        for(int index = 0; index < edges.length; ++index) {
            edgeCopy[index][0] = edges[index][0];
            edgeCopy[index][1] = edges[index][1];
        }

        int[] endpoints = findEndpoints(edgeCopy);
        int current = endpoints[1];
        if (vertices[endpoints[0]][0] < vertices[endpoints[1]][0]) {
            current = endpoints[0];
        }

        int next;
        for(int step = 0; step < ordered.length; current = next) {
            ordered[step] = vertices[current];
            indices[step] = current;
            float[] edge = findUnvisitedEdge(edgeCopy, current);
            if (edge == null) {
                break;
            }

            if (edge[0] == (float)current) {
                next = (int)edge[1];
            } else {
                next = (int)edge[0];
            }

            edge[0] = -99.0F;
            ++step;
        }

        SafeMap<Object, Object> result = getSharedObjectMap();
        result.put("verts", ordered);
        result.put("indices", indices);
        return result;
    }

    /**
     * Keeps only lines that split into exactly two parts, so "a=b=c" with "=" and lines with no
     * separator are dropped.
     */
    public static void parseKeyValues(String[] lines, String separator, SafeMap<String, String> target) {
        String[] lineArray = lines;
        int count = lines.length;

        for(int index = 0; index < count; ++index) {
            String[] parts = splitString(lineArray[index], separator);
            if (parts.length == 2) {
                target.put(parts[0].trim(), parts[1].trim());
            }
        }

    }

    /**
     * Upper-cases both strings first; an empty part always matches.
     */
    public static boolean containsIgnoreCase(String text, String part) {
        boolean contains;
        if (text.toUpperCase().contains(part.toUpperCase())) {
            contains = true;
        } else {
            contains = false;
        }

        return contains;
    }

    public static Vector2 scaleVector(Vector2 vector, float factor) {
        return new Vector2(vector.x * factor, vector.y * factor);
    }

    /**
     * Checks only the bounding box of the segment; collinearity has to come from orientation
     * returning 0, as in segmentsIntersect.
     */
    public static boolean onSegment(Vector3 start, Vector3 end, Vector3 point) {
        boolean onSegment;
        if (point.posX <= Math.max(start.posX, end.posX) && point.posX >= Math.min(start.posX, end.posX) && point.posY <= Math.max(start.posY, end.posY) && point.posY >= Math.min(start.posY, end.posY)) {
            onSegment = true;
        } else {
            onSegment = false;
        }

        return onSegment;
    }

    /**
     * For example (1,2) and (3,4) give (4, -2).
     */
    public static Vector2 addXSubtractY(Vector2 first, Vector2 second) {
        return new Vector2(first.x + second.x, first.y + -second.y);
    }

    /**
     * The amount is not clamped: from 0, to 10 and amount 1.5 give 15.
     */
    public static float lerp(float from, float to, float amount) {
        return from + amount * (to - from);
    }

    /**
     * Steps toward target without passing it: (5, 3, 1) gives 4, (5, 3, 4) would reach 1 and so
     * returns 3, and (0, 10, 3) gives 3.
     */
    public static float moveTowards(float current, float target, float step) {
        if (current == target) {
            return current;
        } else if (target < current) {
            short direction = -1;
            step = current + direction * step;
            return direction != -1 || !(step <= target) ? step : target;
        } else {
            short direction = 1;
            step = current + direction * step;
            current = step;
            if (direction == 1) {
                if (step >= target) {
                    return target;
                }
            }

            if (direction == -1) {
                if (step <= target) {
                    return target;
                }
            }

            return current;
        }
    }

    /**
     * Wraps the difference into [-180, 180) so the turn takes the shorter way, then wraps the
     * result into [0, 360): from 350 to 10 at 0.5, the difference is 20 and the result is 0.
     */
    public static float lerpAngle(float from, float to, float amount) {
        return (from + ((to - from + 360.0F + 180.0F) % 360.0F - 180.0F) * amount + 360.0F) % 360.0F;
    }

    /**
     * Pairs keys and values by their position in the two arrays.
     */
    public static void copyMap(SafeMap<String, String> source, SafeMap<String, String> target) {
        Object[] keys = source.keysArray();
        Object[] values = source.valuesArray();
        int count = keys.length;

        for(int index = 0; index < count; ++index) {
            target.put((String)keys[index], (String)values[index]);
        }

    }

    /**
     * Same rule as parseKeyValues, but the entries go into a new map.
     */
    public static SafeMap<String, String> parseKeyValueMap(String[] lines, String separator) {
        SafeMap<String, String> result = new SafeMap<>();
        String[] lineArray = lines;
        int count = lines.length;

        for(int index = 0; index < count; ++index) {
            String[] parts = splitString(lineArray[index], separator);
            if (parts.length == 2) {
                result.put(parts[0].trim(), parts[1].trim());
            }
        }

        return result;
    }

    /**
     * Types 1, 3 and 4 map lines by position through the key maps from initKeyMaps and ignore the
     * separator; any other type splits each line on the separator.
     */
    public static SafeMap<String, String> parseByType(String[] lines, String separator, int type) {
        SafeMap<String, String> result = new SafeMap<>();
        if (type == 1) {
            fillMapByIndex(lines, result, commonKeys);
        } else if (type == 3) {
            fillMapByIndex(lines, result, textureKeys);
        } else if (type == 4) {
            fillMapByIndex(lines, result, edgeKeys);
        } else {
            parseKeyValues(lines, separator, result);
        }

        return result;
    }

    /**
     * The general case is when each segment's ends lie on opposite sides of the other segment. For
     * (0,0)-(2,2) and (0,2)-(2,0), the orientations are 2 and 1, then 1 and 2, so the result is
     * true. In collinear cases the bounding-box tests make touching endpoints count as an
     * intersection.
     */
    public static boolean segmentsIntersect(Vector3 firstStart, Vector3 firstEnd, Vector3 secondStart, Vector3 secondEnd) {
        int orientation1 = orientation(firstStart, firstEnd, secondStart);
        int orientation2 = orientation(firstStart, firstEnd, secondEnd);
        int orientation3 = orientation(secondStart, secondEnd, firstStart);
        int orientation4 = orientation(secondStart, secondEnd, firstEnd);
        boolean defaultResult = true;
        boolean result;
        if (orientation1 != orientation2 && orientation3 != orientation4) {
            result = true;
        } else {
            if (orientation1 == 0 && onSegment(firstStart, firstEnd, secondStart)) {
                return true;
            }

            if (orientation2 == 0 && onSegment(firstStart, firstEnd, secondEnd)) {
                return true;
            }

            if (orientation3 == 0 && onSegment(secondStart, secondEnd, firstStart)) {
                return true;
            }

            if (orientation4 != 0) {
                result = false;
            } else {
                result = defaultResult;
                if (!onSegment(secondStart, secondEnd, firstEnd)) {
                    result = false;
                }
            }
        }

        return result;
    }

    /**
     * Strips parentheses and brackets, then splits on commas: "(1, 2.5)" gives {1.0, 2.5}, since
     * Float.parseFloat ignores surrounding spaces.
     */
    public static float[] parseFloatArray(String text) {
        return splitFloats(text.replace("(", "").replace(")", "").replace("[", "").replace("]", ""), ",");
    }

    /**
     * Negated, so (0,0) to (0,1) gives -90.
     */
    public static double angleBetween(float x1, float y1, float x2, float y2) {
        return -angleDeg(x2 - x1, y2 - y1);
    }

    /**
     * Rows may have different lengths.
     */
    public static float[][] parseFloatMatrix(String[] lines) {
        int count = lines.length;
        float[][] rows = new float[count][];

        for(int index = 0; index < count; ++index) {
            rows[index] = parseFloatArray(lines[index]);
        }

        return rows;
    }

    /**
     * Vertices are interleaved with stride floats each, x at offset and y at offset + 1. Each
     * group of three indices forms one triangle, and their absolute areas are summed; a triangles
     * length that is not a multiple of three runs past the end.
     */
    public static float triangleAreaSum(float[] vertices, int stride, short[] triangles, int offset) {
        float total = 0.0F;

        for(int index = 0; index < triangles.length; index += 3) {
            total += polygonArea(new float[]{vertices[triangles[index] * stride + offset], vertices[triangles[index + 1] * stride + offset], vertices[triangles[index + 2] * stride + offset]}, new float[]{vertices[triangles[index] * stride + 1 + offset], vertices[triangles[index + 1] * stride + 1 + offset], vertices[triangles[index + 2] * stride + 1 + offset]});
        }

        return total;
    }

    public static float radiansToDegrees(float radians) {
        return (float)((double)(radians * 180.0F) / 3.141592653589793D);
    }

    /**
     * Trapezoid form of the shoelace sum: the unit square gives a sum of -2, which halves to -1
     * and has absolute value 1, so winding does not matter.
     */
    public static float polygonArea(float[] xs, float[] ys) {
        int count = xs.length;
        float sum = 0.0F;
        int previous = count - 1;

        for(int current = 0; current < count; ++current) {
            sum += (xs[previous] + xs[current]) * (ys[previous] - ys[current]);
            previous = current;
        }

        return Math.abs(sum / 2.0F);
    }

    /**
     * Rotates the unit axes once, then maps each point through them. Both coordinates are read
     * before output is written, so output may be the same array as points, but it needs at least
     * points.length existing entries.
     */
    public static void rotatePointsAround(Vector3 origin, Vector3[] points, float angle, Vector3[] output) {
        float sin = sinDegrees(angle);
        float cos = cosDegrees(angle);
        float xAxisX = affineX(0.0F, 0.0F, 1.0F, 0.0F, sin, cos);
        float xAxisY = affineY(0.0F, 0.0F, 1.0F, 0.0F, sin, cos);
        float yAxisX = affineX(0.0F, 0.0F, 0.0F, 1.0F, sin, cos);
        float yAxisY = affineY(0.0F, 0.0F, 0.0F, 1.0F, sin, cos);

        for(int index = 0; index < points.length; ++index) {
            float relativeX = points[index].posX - origin.posX;
            float relativeY = points[index].posY - origin.posY;
            output[index].posX = relativeX * xAxisX + relativeY * yAxisX + origin.posX;
            output[index].posY = relativeX * xAxisY + relativeY * yAxisY + origin.posY;
        }

    }

    /**
     * Clears the calling thread's list first, so any list that thread obtained earlier is emptied
     * too.
     */
    public static ItemList<String> getSharedStringList() {
        stringPool.get().clear();
        return stringPool.get();
    }

    public static void rotatePoints(Vector3[] points, float angle, Vector3[] output) {
        rotatePointsAround(Vector3.ZERO, points, angle, output);
    }

    public static SafeMap<Object, Object> getSharedObjectMap() {
        objectPool.clear();
        return objectPool;
    }

    /**
     * Cuts at each separator and keeps empty pieces: "a,,b" gives {"a", "", "b"}, and text without
     * a separator gives a one-element array.
     */
    public static String[] splitString(String text, String separator) {
        var parts = getSharedStringList();

        while(true) {
            int position = text.indexOf(separator);
            if (position == -1) {
                parts.add(text);
                int count = parts.size();
                String[] result = new String[count];

                int index;
                for(index = 0; index < count; ++index) {
                    result[index] = (String)parts.get(index);
                }

                return result;
            }

            parts.add(text.substring(0, position));
            text = text.substring(position + separator.length());
        }
    }

    /**
     * Returns the smaller gap, in [0, 180]: 350 and 10 give 340, which becomes 20.
     */
    public static float angleDifference(float first, float second) {
        float difference = Math.abs(second - first) % 360.0F;
        if (difference > 180.0F) {
            difference = 360.0F - difference;
        }

        return difference;
    }

    /**
     * Splits the same way as splitString, then parses each piece as a float.
     */
    public static float[] splitFloats(String text, String separator) {
        var parts = getSharedStringList();

        while(true) {
            int position = text.indexOf(separator);
            if (position == -1) {
                parts.add(text);
                int count = parts.size();
                float[] result = new float[count];

                int index;
                for(index = 0; index < count; ++index) {
                    result[index] = Float.parseFloat((String)parts.get(index));
                }

                return result;
            }

            parts.add(text.substring(0, position));
            text = text.substring(position + separator.length());
        }
    }

    /**
     * The first of several equally close values wins; an empty array throws on values[0].
     */
    public static float closestValue(float[] values, float target) {
        int closest = 0;
        float smallest = Math.abs(target - values[0]);

        for(int index = 1; index < values.length; ++index) {
            float difference = Math.abs(target - values[index]);
            if (difference < smallest) {
                smallest = difference;
                closest = index;
            }
        }

        return values[closest];
    }

    /**
     * The new slots hold 0.
     */
    public static int[] growIntArray(int[] array, int extra) {
        int[] grown = new int[array.length + extra];
        System.arraycopy(array, 0, grown, 0, array.length);
        return grown;
    }

    // Cantor pairing of two indices.
    public static int pairIndex(int first, int second) {
        // For example (1, 2) gives 3 * 4 / 2 + 2 = 8; large indices overflow int.
        return (first + second) * (first + second + 1) / 2 + second;
    }

    public static GameEntity[] growCustomArray(GameEntity[] array, int extra) {
        GameEntity[] grown = new GameEntity[array.length + extra];
        System.arraycopy(array, 0, grown, 0, array.length);
        return grown;
    }

    /**
     * Puts the larger index first, so (2, 5) and (5, 2) both give pairIndex(5, 2) = 30.
     */
    public static int unorderedPairIndex(int first, int second) {
        int larger;
        if (first > second) {
            larger = first;
        } else {
            larger = second;
        }

        return pairIndex(larger, larger == first ? second : first);
    }

    public static Object[] growObjectArray(Object[] array, int extra) {
        Object[] grown = new Object[array.length + extra];
        System.arraycopy(array, 0, grown, 0, array.length);
        return grown;
    }

    /** growObjectArray keeping the array's element type (the editor grows GridCell node arrays). */
    public static <T> T[] expand(T[] array, int extra) {
        return java.util.Arrays.copyOf(array, array.length + extra);
    }

    public static float cosDegrees(float degrees) {
        return (float)Math.cos(Math.toRadians((double)degrees));
    }

    /**
     * The new rows are null, and the existing rows are shared with the old array.
     */
    public static int[][] growIntMatrix(int[][] array, int extra) {
        int[][] grown = new int[array.length + extra][];
        System.arraycopy(array, 0, grown, 0, array.length);
        return grown;
    }

    /**
     * Normalises to length 1; equal points give zero length, so both components become NaN.
     */
    public static Vector3 directionVector(float x1, float y1, float x2, float y2) {
        Vector3 direction = new Vector3();
        direction.posX = x2 - x1;
        direction.posY = y2 - y1;
        float length = (float)Math.sqrt((double)(direction.posX * direction.posX + direction.posY * direction.posY));
        direction.posX /= length;
        direction.posY /= length;
        return direction;
    }

    public static SpriteFrame[][] growPointMatrix(SpriteFrame[][] array, int extra) {
        SpriteFrame[][] grown = new SpriteFrame[array.length + extra][];
        System.arraycopy(array, 0, grown, 0, array.length);
        return grown;
    }

    public static Vector3 directionBetween(Vector3 from, Vector3 to) {
        Vector3 direction = new Vector3();
        direction.posX = to.posX - from.posX;
        direction.posY = to.posY - from.posY;
        float length = (float)Math.sqrt((double)(direction.posX * direction.posX + direction.posY * direction.posY));
        direction.posX /= length;
        direction.posY /= length;
        return direction;
    }

    public static Vector2 subtractVectors(Vector2 first, Vector2 second) {
        return new Vector2(first.x - second.x, first.y - second.y);
    }

    public static float distance(float x1, float y1, float x2, float y2) {
        x1 -= x2;
        y1 -= y2;
        return (float)Math.sqrt((double)(x1 * x1 + y1 * y1));
    }

    /**
     * No trimming is done, so " 3" throws NumberFormatException.
     */
    public static int[] parseIntArray(String[] texts) {
        int count = texts.length;
        int[] values = new int[count];

        for(int index = 0; index < count; ++index) {
            values[index] = Integer.parseInt(texts[index]);
        }

        return values;
    }

    public static float pointDistance(Vector3 first, Vector3 second) {
        return distance(first.posX, first.posY, second.posX, second.posY);
    }

    /**
     * Maps into [0, 360): 725 gives 5, -30 gives 330, and -360 first becomes 360 and then 0.
     */
    public static float normalizeAngle(float angle) {
        float result = angle;
        if (angle >= 360.0F) {
            result = angle - (float)((int)(angle / 360.0F) * 360);
        }

        angle = result;
        if (result < 0.0F) {
            angle = result + (float)((int)(-result / 360.0F + 1.0F) * 360);
            if (angle == 360.0F) {
                angle = 0.0F;
            }
        }

        return angle;
    }

    // Returns the first two vertex indices that belong to exactly one edge, i.e. the ends of an open chain.
    public static int[] findEndpoints(float[][] edges) {
        int[] endpoints = new int[2];
        int vertex = 0;
        int found = 0;

        // Scans vertex indices 0 to edges.length, which is n + 1 vertices for n edges; counting
        // for a vertex stops once it is used twice. If fewer than two ends are found, the missing
        // slots stay 0.
        do {
            int uses = 0;
            for (float[] edge : edges) {
                if ((edge[0] == (float)vertex || edge[1] == (float)vertex) && ++uses > 1) {
                    break;
                }
            }

            if (uses == 1) {
                endpoints[found] = vertex;
                ++found;
                if (found == 2) {
                    return endpoints;
                }
            }

            ++vertex;
        } while(vertex <= edges.length);

        return endpoints;
    }

    /**
     * Same rotation as rotatedX, but takes sin and cos precomputed so loops avoid repeated trig
     * calls.
     */
    public static float affineX(float originX, float originY, float x, float y, float sin, float cos) {
        return originX + (x - originX) * cos + (y - originY) * sin;
    }

    public static float affineY(float originX, float originY, float x, float y, float sin, float cos) {
        return originY - (x - originX) * sin + (y - originY) * cos;
    }

    public static float scaledAffineX(float originX, float originY, float x, float y, float sin, float cos, float scaleX, float scaleY) {
        return originX + (x - originX) * scaleX * cos + (y - originY) * scaleY * sin;
    }

    public static float scaledAffineY(float originX, float originY, float x, float y, float sin, float cos, float scaleX, float scaleY) {
        return originY - (x - originX) * scaleX * sin + (y - originY) * scaleY * cos;
    }

    public static int signWithZero(float value) {
        if (value < 0.0F) {
            return -1;
        } else {
            return value > 0.0F ? 1 : 0;
        }
    }

    /**
     * Zero counts as positive.
     */
    public static int signOrOne(float value) {
        return value < 0.0F ? -1 : 1;
    }

    public static float squaredDistance(float x1, float y1, float x2, float y2) {
        x1 -= x2;
        y1 -= y2;
        return x1 * x1 + y1 * y1;
    }

    /**
     * Argument order is min, max, then value.
     */
    public static float clamp(float min, float max, float value) {
        if (value < min) {
            return min;
        } else {
            return value > max ? max : value;
        }
    }

    public static float average(float first, float second) {
        return (first + second) / 2.0F;
    }

    public static float degreesToRadians(float degrees) {
        return (float)(degrees * 3.141592653589793D / 180.0D);
    }
}

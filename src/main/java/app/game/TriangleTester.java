/*
 * Abstract Component whose subclasses classify index triples as reflex or convex.
 */
package app.game;

public abstract class TriangleTester extends Component {
   public abstract boolean isReflexTriple(int first, int second, int third);

   public abstract boolean isConvexTriple(int first, int second, int third);
}

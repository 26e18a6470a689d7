// An object of the level: a building, NPC or item of the script's kind.
public class MapObject extends Sprite {

	boolean active;
	/// the script's kind, 1 to 127
	int kind;
	int subtype;
	short[][] region;
	int[] stats;

	public MapObject(boolean active, int kind) {
		this.active = active;
		this.kind = kind;
	}

	public final void setRegion(short[][] region) {
		this.region = region;
	}

	public final void setStats(int[] stats) {
		this.stats = stats;
	}

	public final void setSubtype(int subtype) {
		this.subtype = subtype;
	}

	/**
	 * Drops only this object's references, so frames and images arrays shared through
	 * shareAnimation stay intact for the other objects that hold them.
	 */
	public final void release() {
		frames = null;
		images = null;
		region = null;
		stats = null;
	}
}

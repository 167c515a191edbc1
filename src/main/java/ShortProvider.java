/**
 * Supplies one short value on demand through getValue.
 */
public interface ShortProvider {
	short getValue();
}

package unnamed;

/**
 * Easing of the list's scrollers: maps linear time 0..1 to progress, to within epsilon.
 */
public interface FrictionModel {
	float evaluate(float t, float epsilon);
}

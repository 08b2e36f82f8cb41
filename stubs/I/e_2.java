package I;

/** Stand-in for media3's DrmSessionEventListener (minified I.e_2); the stand-in player plays no DRM content. */
public interface e_2 {
}

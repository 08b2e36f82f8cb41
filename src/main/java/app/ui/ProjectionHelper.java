/*
 * Projects 3D points to screen coordinates. It rotates x and z with the two coeffs, then applies
 * depth and perspective from the first three matrix entries and the aspect from the view size.
 */
package app.ui;

public final class ProjectionHelper {
    public final float[] coeffs = new float[2];
    public double lon;
    public double lat;
    public int depth;
    public int width;
    public int height;
    public float scale;
    public final float[] matrix = new float[4];
    public double lastDepth = Double.NaN;

    public final float projectX(double posX, double posZ) {
        return (float)((double)this.coeffs[0] * posX + (double)this.coeffs[1] * posZ);
    }

    public final float projectY(double posX, double posZ) {
        return (float)((double)this.coeffs[1] * posX - (double)this.coeffs[0] * posZ);
    }

    public final void project(float[] point, float[] output) {
        float px = this.projectY(point[0], point[2]);
        float py = this.projectX(point[0], point[2]);
        float pz = point[1];
        // Example: coeffs {1, 0}, matrix {0.6, 0.8, 1.0} and point (2, 5, -3) give px 3, py 2, pz
        // 5 and distance 5*0.6 + 2*0.8 = 4.6.
        float distance = pz * this.matrix[0] + py * this.matrix[1];
        // Points behind or too close to the viewer are moved off screen.
        if (distance <= 0.001) {
            output[1] = -10.0f;
            output[0] = -10.0f;
            return;
        }
        float w = distance * this.matrix[2];
        float aspect = (float)this.width / (float)this.height;
        output[0] = px / w;
        // Continuing: with width 1000 and height 500 the aspect is 2, so x is 3/4.6 ≈ 0.652 and y
        // is (4 - 1.2)/(4.6/2) ≈ 1.217. Height must be nonzero for a finite aspect.
        output[1] = (pz * this.matrix[1] - py * this.matrix[0]) / (w / aspect);
    }
}

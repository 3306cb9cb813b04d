/*
 * Nameless orbital-element record that passes all eleven values straight to OrbitalElements.
 */
package jp.gr.java_conf.siranet.sky;

public class UnnamedStar extends OrbitalElements {

    UnnamedStar(double m, double a, double e, double i, double o, double n,
                double p, double d, double s, String h, String b) {
        super(m, a, e, i, o, n, p, d, s, h, b);
    }

}

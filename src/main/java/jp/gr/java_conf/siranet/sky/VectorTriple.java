package jp.gr.java_conf.siranet.sky;

class VectorTriple {
	Vector3 first;
	Vector3 second;
	Vector3 third;
	
	/**
	 * All three vectors are created up front, so the fields are never null after construction.
	 */
	VectorTriple() {
		first = new Vector3();
		second = new Vector3();
		third = new Vector3();
	}
}

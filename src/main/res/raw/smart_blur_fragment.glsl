precision mediump float;

uniform sampler2D inputImageTexture;
uniform float threshold;
varying vec2 blurCoordinates[9];

void main()
{
	vec4 centre = texture2D(inputImageTexture, blurCoordinates[4]);
	vec4 sum = vec4(0.0);
	float total = 0.0;
	for (int i = 0; i < 9; i++) {
		vec4 color = texture2D(inputImageTexture, blurCoordinates[i]);
		// samples across an edge (colour further than threshold from the centre) are left out
		float weight = (0.18 - 0.03 * abs(float(i - 4))) * step(distance(color.rgb, centre.rgb), threshold);
		sum += color * weight;
		total += weight;
	}
	gl_FragColor = sum / total;
}

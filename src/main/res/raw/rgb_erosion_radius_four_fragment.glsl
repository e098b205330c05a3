precision mediump float;

uniform sampler2D inputImageTexture;
varying vec2 sampleCoordinates[9];

void main()
{
	vec4 value = vec4(1.0);
	for (int i = 0; i < 9; i++) {
		value = min(value, texture2D(inputImageTexture, sampleCoordinates[i]));
	}
	gl_FragColor = value;
}

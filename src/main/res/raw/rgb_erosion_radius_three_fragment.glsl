precision mediump float;

uniform sampler2D inputImageTexture;
varying vec2 sampleCoordinates[7];

void main()
{
	vec4 value = vec4(1.0);
	for (int i = 0; i < 7; i++) {
		value = min(value, texture2D(inputImageTexture, sampleCoordinates[i]));
	}
	gl_FragColor = value;
}

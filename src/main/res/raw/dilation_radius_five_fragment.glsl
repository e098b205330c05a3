precision mediump float;

uniform sampler2D inputImageTexture;
varying vec2 sampleCoordinates[11];

void main()
{
	float value = 0.0;
	for (int i = 0; i < 11; i++) {
		value = max(value, dot(texture2D(inputImageTexture, sampleCoordinates[i]).rgb, vec3(0.299, 0.587, 0.114)));
	}
	gl_FragColor = vec4(vec3(value), 1.0);
}

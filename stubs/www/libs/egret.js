// Stand-in for the engine library (the Egret stand-in runs no JavaScript).
var egret = {};

// The stand-in game's launch files: the engine library (the Egret stand-in runs no JavaScript).
var egret = {};

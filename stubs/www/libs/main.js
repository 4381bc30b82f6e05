// The stand-in game's launch files: the game's code (the Egret stand-in runs no JavaScript).
var game = {name: "lianlian"};

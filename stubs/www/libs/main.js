// Stand-in for the game's code (the Egret stand-in runs no JavaScript).
var game = {name: "lianlian"};

package snow;

class Dims {

    short width;
    short height;
    int offset;
}

package ru.jalnezo.simedpatientcommon.core.entities;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class DoctorModel {

    public int id;
    public String name;
    // признак, обозначающий, что получена запись на прием к врачу по времени (true), или без него (false)
    public boolean recordWithoutTime = false;
    // список услуг, на получение которых запись идет к данному доктору
    public List<ServiceModel> service;

    public DoctorModel() {

    }

    public DoctorModel(int id, String name, boolean recordWithoutTime) {
        this.id = id;
        this.name = name;
        this.recordWithoutTime = recordWithoutTime;
    }

    /**
     * Клон объекта без услуг
     */
    public DoctorModel cloneNoService(){
        // The copy gets an empty service list, never null.
        DoctorModel item = new DoctorModel(id, name, recordWithoutTime);
        item.service = new ArrayList<>();
        return item;
    }

    /**
     * Клон объекта
     */
    @Override
    public DoctorModel clone(){
        // Services are cloned one by one, so changes to the copy do not reach the original. A null
        // list becomes an empty one.
        DoctorModel item = new DoctorModel(id, name, recordWithoutTime);
        item.service = new ArrayList<>();
        if(service != null)
            for(ServiceModel sm: service){
                item.service.add(sm.clone());
            }
        return item;
    }

    public class DoctorModelList{
        public List<DoctorModel> DoctorModel;
    }

    /**
     * Equality uses id and name only. recordWithoutTime and services are ignored, and hashCode
     * uses the same two fields.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        DoctorModel that = (DoctorModel) o;
        return id == that.id && Objects.equals(name, that.name);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, name);
    }
}
